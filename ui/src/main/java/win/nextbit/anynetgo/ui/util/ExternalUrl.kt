package win.nextbit.anynetgo.ui.util

import win.nextbit.anynetgo.shared.plugin.ExternalLink

/**
 * 打开外链前先经 [ExternalLink.allowed] 校验：通过才实际打开并返回 true，否则不打开、返回 false
 * （`javascript:` 之类越权 scheme 不会落地）。
 */
fun openExternalChecked(url: String): Boolean {
    // Disallowed links return false before any open attempt, so nothing is ever launched for them.
    if (!ExternalLink.allowed(url)) return false
    openExternalUrl(url)
    return true
}
