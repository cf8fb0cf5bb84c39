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

/**
 * One refresh of the page state held in [MutableState]s: shows the loading overlay, asks
 * [refreshWith] for a new address for the current page and reloads it, or shows the error state
 * when none comes back. Returns whether an address was obtained.
 */
internal suspend fun refreshOnce(
    refreshWith: suspend (currentUrl: String) -> String?,
    loading: MutableState<Boolean>,
    failed: MutableState<Boolean>,
    currentUrl: MutableState<String>,
    url: MutableState<String>,
    reloadKey: MutableState<Int>,
): Boolean {
    loading.value = true; failed.value = false
    val next = refreshWith(currentUrl.value)
    if (next != null) { url.value = next; reloadKey.value += 1 } else { loading.value = false; failed.value = true }
    return next != null
}
