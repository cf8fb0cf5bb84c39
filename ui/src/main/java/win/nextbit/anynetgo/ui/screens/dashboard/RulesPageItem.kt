/*
 * Renders one row of the custom rules list as a composable function value that takes the lazy item
 * scope and a row index. The row pairs a focusable rule card with move-up, move-down and delete
 * pills, each built from the view model and that same index.
 */
package win.nextbit.anynetgo.ui.screens.dashboard

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import win.nextbit.anynetgo.shared.config.SingBoxConfigParser
import win.nextbit.anynetgo.shared.presentation.AppViewModel
import win.nextbit.anynetgo.shared.presentation.UiState
import win.nextbit.anynetgo.ui.i18n.tr

internal class RulesPageItem(
    private val items: List<SingBoxConfigParser.CustomRule>,
    private val state: UiState,
    private val viewModel: AppViewModel,
    private val onNav: (TvSettingsPage) -> Unit,
    private val homeTags: List<String>,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val rule = items[index]
        // Geo rules only count as active when their rule set is usable.
        val active = rule.kind != SingBoxConfigParser.CustomRule.Kind.GEO || state.usableRuleSetTags.contains(rule.value)
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
            // Weight 1 gives the card all width left after the three pills take their natural
            // size.
            FocusCard(
                onClick = RulesPageEditRuleAction(viewModel, index, onNav),
                modifier = Modifier.weight(1f),
                content = { RuleItem(rule, active, homeTags) },
            )
            // Up is disabled only at index 0, while down is disabled at the last index of
            // state.customRules, so with five rules the row at index 4 can only move up.
            SPill(tr("上移"), "solar.arrow-up", compact = true, onClick = MoveRuleUpAction(viewModel, index), disabled = index == 0)
            SPill(tr("下移"), "solar.arrow-down", compact = true, onClick = MoveRuleDownAction(viewModel, index), disabled = index == state.customRules.lastIndex)
            // Delete has no disabled state, so any row can be removed.
            SPill(tr("删除"), "solar.close-circle", compact = true, danger = true, onClick = RemoveRuleAction(viewModel, index))
        }
    }
}
