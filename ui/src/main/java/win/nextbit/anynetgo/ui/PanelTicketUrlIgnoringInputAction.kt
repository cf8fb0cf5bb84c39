/*
 * Does the same ticket fetch as a one-argument suspend callback, and the string input is never
 * read.
 */
package win.nextbit.anynetgo.ui

import win.nextbit.anynetgo.shared.gateway.PanelTicket
import win.nextbit.anynetgo.shared.presentation.AppViewModel

class PanelTicketUrlIgnoringInputAction(
  private val viewModel: AppViewModel,
  private val lastPanelTicket: Array<PanelTicket?>,
) : suspend (String) -> String? {
  override suspend fun invoke(input: String): String? {
    // Returning early on null leaves the slot holding whatever ticket an earlier call stored.
    val ticket = viewModel.panelTicket() ?: return null
    lastPanelTicket[0] = ticket
    return ticket.url
  }
}
