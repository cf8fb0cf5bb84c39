@file:JvmName("GraphicsBoostKt")

package win.nextbit.anynetgo.ui.util

import java.io.File

/**
 * 图形加速档位开关的 desktop 实现。
 *
 * 只在 macOS/Windows 上提供，持久化到 -Danynetgo.baseDir 目录下的 render.conf；
 * 其他系统或未设置 baseDir 时为 null，调用方据此不展示图形加速设置。
 */
val graphicsBoost: GraphicsBoostControl? by lazy {
    // Evaluated once per process; later property changes are not picked up.
    val osName = System.getProperty("os.name") ?: ""
    val applies = osName.startsWith("Mac") || osName.startsWith("Windows")
    if (!applies) return@lazy null
    // A blank baseDir counts as unset and disables the setting.
    val baseDir = System.getProperty("anynetgo.baseDir")?.takeIf { it.isNotBlank() } ?: return@lazy null
    RenderConfFile(File(baseDir, "render.conf"))
}

/**
 * 基于 render.conf 文件的图形加速开关实现。
 *
 * 读写失败都不抛：读失败按 [GraphicsBoost.fromKey] 的默认值处理；写失败只在 stderr 记一行。
 */
private class RenderConfFile(private val file: File) : GraphicsBoostControl {
    /**
     * A missing or unreadable file yields null, which fromKey turns into Auto.
     */
    override fun current(): GraphicsBoost = GraphicsBoost.fromKey(runCatching { file.readText() }.getOrNull())

    override fun set(value: GraphicsBoost) {
        // Only the bare key is written, with no newline or other content.
        runCatching { file.writeText(value.key) }.onFailure {
            // 档位写入失败：本次设置不会生效，非关键，记一行。
            System.err.println("[GraphicsBoost] 写 ${file.path} 失败(设置不会生效): ${it.message}")
        }
    }
}
