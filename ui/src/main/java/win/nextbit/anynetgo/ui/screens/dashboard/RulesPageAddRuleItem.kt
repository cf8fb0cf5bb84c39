/*
 * Focusable list card that starts adding a new custom rule and then opens the rule editor page.
 */
package win.nextbit.anynetgo.ui.screens.dashboard

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

import win.nextbit.anynetgo.shared.presentation.AppViewModel
import win.nextbit.anynetgo.ui.i18n.tr
import win.nextbit.anynetgo.ui.theme.LocalBrandTheme

@Composable
internal fun LazyItemScope.AddRuleItem(viewModel: AppViewModel, onNav: (TvSettingsPage) -> Unit) {
    FocusCard(
        onClick = {
            viewModel.beginAddRule()
            onNav(TvSettingsPage.RuleEditor)
        },
    ) { Text(tr("添加规则"), color = LocalBrandTheme.current.primary, fontSize = 15.sp) }
}
