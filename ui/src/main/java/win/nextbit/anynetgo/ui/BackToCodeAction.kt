/*
 * A no-argument callback that forwards each call to the view model's backToCode.
 */
package win.nextbit.anynetgo.ui

import win.nextbit.anynetgo.shared.presentation.AppViewModel

class BackToCodeAction(private val viewModel: AppViewModel) : () -> Unit {
  override fun invoke() {
    viewModel.backToCode()
  }
}
