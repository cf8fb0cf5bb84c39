/*
 * Produces a rule kind's display text by passing its title through tr, so it follows the current
 * translation.
 */
package win.nextbit.anynetgo.ui.screens.dashboard

import androidx.compose.runtime.Composable
import win.nextbit.anynetgo.shared.config.SingBoxConfigParser.CustomRule
import win.nextbit.anynetgo.ui.i18n.tr

/** 规则类型的本地化名称。 */
@Composable
internal fun ruleEditorKindTitle(kind: CustomRule.Kind): String {
    return tr(kind.title)
}
