/*
 * Callable that asks the view model to move the custom rule at index one position later.
 */
package win.nextbit.anynetgo.ui.screens.dashboard

import win.nextbit.anynetgo.shared.presentation.AppViewModel

internal class MoveRuleDownAction(private val viewModel: AppViewModel, private val index: Int) : () -> Unit {
    override fun invoke() {
        viewModel.moveCustomRule(index, index + 1)
    }
}
