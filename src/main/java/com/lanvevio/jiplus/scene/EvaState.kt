/*
 * Enumerates the states, each with a lowercase string code and a Chinese display label, and maps a
 * code back to its state.
 */
package com.lanvevio.jiplus.scene

enum class EvaState(val code: String, val label: String) {
    UNKNOWN("unknown", "未知"),
    IDLE("idle", "空闲"),
    LISTENING("listening", "倾听中"),
    THINKING("thinking", "思考中"),
    ANSWERING("answering", "回答中"),
    PASS_THROUGH("pass_through", "继续处理"),
    GENERATING_IMAGE("generating_image", "生成图片中"),
    ERROR("error", "异常");

    companion object {
        fun fromCode(code: String?): EvaState {
            // Matching ignores case, so "Idle" gives IDLE; a null or unmatched code such as "busy"
            // gives UNKNOWN.
            return entries.firstOrNull { it.code.equals(code, ignoreCase = true) } ?: UNKNOWN
        }
    }
}
