package win.nextbit.anynetgo.ui

import win.nextbit.anynetgo.shared.plugin.PluginPages
import win.nextbit.anynetgo.shared.presentation.AppViewModel

/**
 * Resolves the target against uiBase when one is set (null if it can't be resolved), then builds the plugin open URL
 * with a fresh plugin ticket; null when no ticket is available.
 */
suspend fun openTicketUrl(uiBase: String?, viewModel: AppViewModel, themeName: String, locale: String, target: String): String? {
    val url = if (uiBase == null) {
        target
    } else {
        // A target that can't be resolved returns null before any ticket is requested.
        PluginPages.ticketTarget(target, uiBase) ?: return null
    }
    // A ticket is requested on every call, only after the URL is settled.
    return viewModel.pluginTicket()?.let { PluginPages.openUrl(url, it, themeName, locale) }
}
