/*
 * A suspend callback that returns the view model's reloadNodes Boolean result as is.
 */
package win.nextbit.anynetgo.ui

import win.nextbit.anynetgo.shared.presentation.AppViewModel

class ReloadNodesAction(private val viewModel: AppViewModel) : suspend () -> Boolean {
  override suspend fun invoke(): Boolean = viewModel.reloadNodes()
}
