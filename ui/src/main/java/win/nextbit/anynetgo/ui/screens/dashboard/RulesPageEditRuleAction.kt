/*
 * Callable object that first asks the view model to begin editing the rule at index, then
 * navigates to the rule editor page.
 */
package win.nextbit.anynetgo.ui.screens.dashboard

import win.nextbit.anynetgo.shared.presentation.AppViewModel

internal class RulesPageEditRuleAction(
    private val viewModel: AppViewModel,
    private val index: Int,
    private val onNav: (TvSettingsPage) -> Unit,
) : () -> Unit {
    override fun invoke() {
        viewModel.beginEditRule(index)
        onNav(TvSettingsPage.RuleEditor)
    }
}
