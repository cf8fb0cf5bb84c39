package win.nextbit.anynetgo.ui

import win.nextbit.anynetgo.shared.gateway.PanelTicket
import win.nextbit.anynetgo.shared.plugin.PanelBrowser
import win.nextbit.anynetgo.shared.presentation.AppViewModel

// Reuses the cached panel ticket while it has no browser URL; otherwise mints a new one,
// caches it, and falls back to the cached ticket when minting yields nothing.
internal class TicketTargetLambda(private val lastPanelTicket: Array<PanelTicket?>, private val viewModel: AppViewModel) : suspend (String) -> String? {
    /**
     * The argument is only passed on as the host and plays no part in choosing the ticket.
     */
    override suspend fun invoke(host: String): String? {
        val panelTicket = lastPanelTicket[0]
        // A cached ticket is reused only while its browserUrl is null; one carrying a URL forces a
        // new mint.
        val cached = if (panelTicket != null && panelTicket.browserUrl == null) {
            panelTicket
        } else {
            val minted = viewModel.panelTicket()
            // Only a non-null ticket overwrites the shared slot, so a failed mint keeps the
            // previous ticket for later calls.
            if (minted != null) lastPanelTicket[0] = minted
            minted ?: panelTicket
        }
        return PanelBrowser.target(cached, host)
    }
}
