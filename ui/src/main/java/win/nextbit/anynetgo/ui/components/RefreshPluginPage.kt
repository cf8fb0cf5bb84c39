package win.nextbit.anynetgo.ui.components

import androidx.compose.runtime.MutableState

/**
 * Runs one refresh of the embedded plugin page through [refreshOnce],
 * handing it [refreshWith] and the page state, and returns its result.
 *
 * Errors from [refreshWith] are not caught here; they propagate to
 * the caller.
 */
internal suspend fun refreshPluginPage(
    refreshWith: suspend (currentUrl: String) -> String?,
    loading: MutableState<Boolean>,
    failed: MutableState<Boolean>,
    currentUrl: MutableState<String>,
    url: MutableState<String>,
    reloadKey: MutableState<Int>,
): Boolean = refreshOnce(refreshWith, loading, failed, currentUrl, url, reloadKey)
