/*
 * A no-argument callback that starts the view model's speedTest on every invocation.
 */
package win.nextbit.anynetgo.ui

import win.nextbit.anynetgo.shared.presentation.AppViewModel

class SpeedTestAction(private val viewModel: AppViewModel) : () -> Unit {
  override fun invoke() {
    viewModel.speedTest()
  }
}
