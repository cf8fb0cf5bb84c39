/*
 * A no-argument callback that triggers the view model's submitCode on every invocation.
 */
package win.nextbit.anynetgo.ui

import win.nextbit.anynetgo.shared.presentation.AppViewModel

class SubmitCodeAction(private val viewModel: AppViewModel) : () -> Unit {
  override fun invoke() {
    viewModel.submitCode()
  }
}
