package win.nextbit.anynetgo.ui.components

import androidx.compose.runtime.MutableState

/**
 * Reloads the embedded plugin page through [refreshOnce], handing it
 * [refreshWith] and the page state. The result of the refresh is
 * ignored.
 */
internal suspend fun reloadPluginPage(
    refreshWith: suspend (currentUrl: String) -> String?,
    loading: MutableState<Boolean>,
    failed: MutableState<Boolean>,
    currentUrl: MutableState<String>,
    url: MutableState<String>,
    reloadKey: MutableState<Int>,
) {
    // The returned Boolean is dropped; callers needing it use refreshPluginPage, which returns
    // that same result.
    refreshOnce(refreshWith, loading, failed, currentUrl, url, reloadKey)
}
