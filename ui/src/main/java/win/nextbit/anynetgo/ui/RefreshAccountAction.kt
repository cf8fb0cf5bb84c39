/*
 * A suspend callback that returns the view model's refreshAccount Boolean unchanged, so the caller
 * gets the success flag directly.
 */
package win.nextbit.anynetgo.ui

import win.nextbit.anynetgo.shared.presentation.AppViewModel

class RefreshAccountAction(private val viewModel: AppViewModel) : suspend () -> Boolean {
  override suspend fun invoke(): Boolean = viewModel.refreshAccount()
}
