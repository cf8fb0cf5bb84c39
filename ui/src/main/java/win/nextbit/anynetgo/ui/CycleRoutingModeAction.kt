/*
 * A no-argument callback that asks the view model to cycle the routing mode on each call.
 */
package win.nextbit.anynetgo.ui

import win.nextbit.anynetgo.shared.presentation.AppViewModel

class CycleRoutingModeAction(private val viewModel: AppViewModel) : () -> Unit {
  override fun invoke() {
    viewModel.cycleRoutingMode()
  }
}
