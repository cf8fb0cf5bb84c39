package win.nextbit.anynetgo.ui

import kotlinx.coroutines.CoroutineScope
import win.nextbit.anynetgo.shared.plugin.PanelBrowser
import win.nextbit.anynetgo.shared.presentation.AppViewModel
import win.nextbit.anynetgo.ui.util.openExternalChecked

// Mints a fresh panel ticket and opens the resulting browser URL externally, if any.
internal class OpenExternalLambda(private val viewModel: AppViewModel) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // A fresh ticket is minted on every call; nothing here reads or writes a cache.
        val ticket = viewModel.panelTicket()
        val target = PanelBrowser.target(ticket, null)
        // Nothing is opened when no target can be derived.
        if (target != null) openExternalChecked(target)
    }
}
