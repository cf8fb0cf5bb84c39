package win.nextbit.anynetgo.ui

import win.nextbit.anynetgo.shared.plugin.PluginPage
import win.nextbit.anynetgo.ui.util.openExternalChecked

/** Resolves a ticketed URL for the page and opens it externally when one is available. */
suspend fun openPluginTicket(ticketFor: suspend (String) -> String?, page: PluginPage) {
    // When no ticket is returned, nothing is opened and the call returns quietly.
    ticketFor(page.url)?.let { openExternalChecked(it) }
}
