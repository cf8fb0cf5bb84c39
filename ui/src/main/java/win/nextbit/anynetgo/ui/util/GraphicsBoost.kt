/*
 * Lists the render tiers and maps stored keys back to a tier.
 */
package win.nextbit.anynetgo.ui.util

/**
 * 渲染档位，[key] 持久化到 render.conf。未知或缺失的 key 回退为 [Auto]。
 */
enum class GraphicsBoost(val key: String, val title: String) {
    Auto("auto", "自动"),
    High("gpu", "高"),
    Low("software", "低");

    companion object {
        fun fromKey(key: String?): GraphicsBoost {
            // Trimming and lowercasing the key lets " GPU" match High.
            val k = key?.trim()?.lowercase()
            return entries.firstOrNull { it.key == k } ?: Auto
        }
    }
}
