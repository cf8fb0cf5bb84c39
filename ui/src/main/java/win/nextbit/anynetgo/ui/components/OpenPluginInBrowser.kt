package win.nextbit.anynetgo.ui.components

import androidx.compose.runtime.MutableState

import win.nextbit.anynetgo.shared.plugin.PluginPages
import win.nextbit.anynetgo.ui.util.openExternalChecked

/**
 * Hands the current plugin page over to the external browser when
 * [toBrowser] is set. Does nothing otherwise.
 *
 * Order:
 *   1. read the current page URL (what the embedded view is showing)
 *   2. ask [browserWith] for a ticketed URL for it, falling back to
 *      the current URL without its ticket when it returns `null`
 *   3. open the resulting URL externally
 *   4. clear the toBrowser flag
 */
internal suspend fun openPluginInBrowser(
    browserWith: suspend (currentUrl: String) -> String?,
    toBrowser: MutableState<Boolean>,
    currentUrl: MutableState<String>,
) {
    if (!toBrowser.value) return
    val pageUrl = currentUrl.value
    val ticketed = browserWith(pageUrl) ?: PluginPages.withoutTicket(pageUrl)
    openExternalChecked(ticketed)
    // Cleared only after opening returns, so an exception above leaves toBrowser set.
    toBrowser.value = false
}
