package win.nextbit.anynetgo.ui

import win.nextbit.anynetgo.shared.plugin.PluginPage

/** Ticketed URL for the page, or null when none could be obtained. */
suspend fun pluginTicketUrl(ticketFor: suspend (String) -> String?, page: PluginPage): String? = ticketFor(page.url)
