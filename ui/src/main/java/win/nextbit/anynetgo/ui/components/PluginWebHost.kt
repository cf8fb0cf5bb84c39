package win.nextbit.anynetgo.ui.components

import win.nextbit.anynetgo.shared.plugin.PluginPage

/**
 * Settings and callbacks for hosting plugin web pages: the UI base
 * URL (may be `null`), the plugin pages, the user-agent suffix, the
 * readiness probe and the navigation and ticket callbacks.
 */
class PluginWebHost(
    val uiBase: String?,
    val pages: List<PluginPage> = emptyList(),
    val uaSuffix: String,
    val readinessProbe: String,
    val onOpenExternal: (absoluteUrl: String) -> Unit,
    /**
     * In-app navigation to a plugin page. Receives the absolute page
     * URL and the page itself.
     */
    val onOpenInApp: (absoluteUrl: String, page: PluginPage) -> Unit,
    /**
     * Ticket fetcher. Returns the absolute page URL with a ticket
     * appended, or null when no ticket is available.
     */
    val ticketFor: suspend (absoluteUrl: String) -> String?,
)
