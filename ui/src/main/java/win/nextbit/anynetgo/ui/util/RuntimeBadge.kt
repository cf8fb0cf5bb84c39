package win.nextbit.anynetgo.ui.util

/**
 * 设置页"关于"展示用的运行时徽标：CPU 架构 + Skiko 渲染 API。
 */
val runtimeBadge: String get() = "${getArchTag()} · ${getRenderTag()}"

/** 读 JVM os.arch；aarch64 归一为 arm64，取不到标 "arch?"。 */
private fun getArchTag(): String =
    when (val v = System.getProperty("os.arch").orEmpty()) {
        "aarch64" -> "arm64"
        "" -> "arch?"
        else -> v
    }

/**
 * 优先读 -Dskiko.renderApi，未设置回退 env SKIKO_RENDER_API，去空白后转大写；取不到标 "default"。
 */
private fun getRenderTag(): String =
    (System.getProperty("skiko.renderApi") ?: System.getenv("SKIKO_RENDER_API"))
        ?.trim()?.uppercase().orEmpty().takeIf { it.isNotEmpty() } ?: "default"
