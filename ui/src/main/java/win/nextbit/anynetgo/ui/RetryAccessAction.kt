/*
 * A no-argument callback that calls the view model's retryAccess on every invocation.
 */
package win.nextbit.anynetgo.ui

import win.nextbit.anynetgo.shared.presentation.AppViewModel

class RetryAccessAction(private val viewModel: AppViewModel) : () -> Unit {
  override fun invoke() {
    viewModel.retryAccess()
  }
}
