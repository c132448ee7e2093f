/*
 * Formats a JSON action as "name: status desc", cutting the description to 160 characters; keys
 * absent from the object come out as empty text.
 */
package com.lanvevio.jiplus.eva.ai

import org.json.JSONObject

internal object ActionLineFormatter : (JSONObject) -> CharSequence {
    override fun invoke(obj: JSONObject): String = buildString {
        append(obj.optString("name"))
        append(": ")
        append(obj.optString("status"))
        append(" ")
        append(CatalogFormatter.truncate(obj.optString("desc"), 160))
    }
}
