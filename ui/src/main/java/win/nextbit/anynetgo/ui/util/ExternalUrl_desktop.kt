/*
 * Opens a URL in the system's default browser through AWT Desktop and silently ignores every
 * failure.
 */
package win.nextbit.anynetgo.ui.util

import java.awt.Desktop
import java.net.URI

/**
 * 用系统默认浏览器打开链接。失败（无桌面环境 / 不支持浏览 / URI 非法）静默，调用方无需兜底。
 * 上层应先用 [win.nextbit.anynetgo.shared.plugin.ExternalLink] 校验，保证只有信任外链才会真正打开。
 */
fun openExternalUrl(url: String) {
    runCatching {
        val desktop = Desktop.getDesktop()
        // Skipping browse when BROWSE is unsupported makes that case a no-op.
        if (desktop.isSupported(Desktop.Action.BROWSE)) desktop.browse(URI(url))
    }
}
