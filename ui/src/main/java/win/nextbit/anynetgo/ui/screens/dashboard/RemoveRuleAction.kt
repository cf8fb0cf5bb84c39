/*
 * Callable that removes the custom rule at its fixed index through the view model when invoked.
 */
package win.nextbit.anynetgo.ui.screens.dashboard

import win.nextbit.anynetgo.shared.presentation.AppViewModel

internal class RemoveRuleAction(private val viewModel: AppViewModel, private val index: Int) : () -> Unit {
    override fun invoke() {
        viewModel.removeCustomRule(index)
    }
}
