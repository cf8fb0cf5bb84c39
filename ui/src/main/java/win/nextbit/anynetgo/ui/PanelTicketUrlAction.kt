/*
 * Suspends to fetch a panel ticket from the view model and returns its url, or null if none comes
 * back.
 */
package win.nextbit.anynetgo.ui

import win.nextbit.anynetgo.shared.gateway.PanelTicket
import win.nextbit.anynetgo.shared.presentation.AppViewModel

class PanelTicketUrlAction(
  private val viewModel: AppViewModel,
  private val lastPanelTicket: Array<PanelTicket?>,
) : suspend () -> String? {
  override suspend fun invoke(): String? {
    val ticket = viewModel.panelTicket() ?: return null
    // Writes the ticket into the caller-shared one-slot array so the caller can read it after the
    // call.
    lastPanelTicket[0] = ticket
    return ticket.url
  }
}
