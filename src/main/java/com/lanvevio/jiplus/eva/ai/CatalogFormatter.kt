/*
 * Renders a scene catalog as numbered lines within a fixed size budget. pickScenes decides which
 * scenes fit, and summarize formats those same scenes again with the same numbering, then adds a
 * footer with the shown and total counts and an extra note when scenes were left out. truncate
 * shortens text without splitting a surrogate pair.
 */
package com.lanvevio.jiplus.eva.ai

/**
 * Builds the bounded scene catalog text.
 */
object CatalogFormatter {
    fun truncate(value: String, maxLength: Int): String =
        if (value.length <= maxLength) value else value.substring(0, value.dropLastCharacterBeforeCutAt(maxLength).coerceAtLeast(0))

    // Avoids cutting a surrogate pair in half.
    private fun String.dropLastCharacterBeforeCutAt(maxLength: Int): Int =
        if (maxLength > 0 && get(maxLength - 1).isHighSurrogate()) maxLength - 1 else maxLength

    fun pickScenes(catalog: SuperAiCatalog): List<SuperAiScene> {
        var used = 0
        val picked = ArrayList<SuperAiScene>()
        for (scene in catalog.scenes.take(24)) {
            val line = formatScene(picked.size + 1, scene)
            // Each line costs its length plus one newline. For example, with used at 870, a
            // 10-character line needs 881, which is over 880, so the loop stops and no later scene
            // is tried, even a shorter one.
            if (used + line.length + 1 > 880) break
            picked.add(scene)
            used += line.length + 1
        }
        return picked
    }

    fun summarize(catalog: SuperAiCatalog): String {
        // If total is positive but scenes is empty, the result is only the footer, starting with a
        // newline.
        if (catalog.total == 0) return "没有已保存的场景。"
        val picked = pickScenes(catalog)
        val lines = picked.mapIndexed { index, scene -> formatScene(index + 1, scene) }
        val suffix = "\n显示${lines.size}条，共${catalog.total}条。" +
            if (lines.size < catalog.total) "其余场景未在本卡片列出。" else ""
        return lines.joinToString("\n") + suffix
    }

    private fun formatScene(index: Int, scene: SuperAiScene): String {
        // The ellipsis depends on the original length. A name cut before a high surrogate ends at
        // 99 characters plus "…".
        val name = truncate(scene.name, 100) + if (scene.name.length > 100) "…" else ""
        val disabled = if (!scene.enabled) "（已停用）" else ""
        return "$index. $name$disabled"
    }
}
