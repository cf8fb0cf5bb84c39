package win.nextbit.anynetgo.ui.screens.dashboard

import androidx.compose.runtime.Composable
import win.nextbit.anynetgo.shared.config.SingBoxConfigParser.CustomRule
import win.nextbit.anynetgo.ui.i18n.tr

/** 规则动作策略的本地化名称。 */
@Composable
internal fun ruleEditorPolicyTitle(policy: CustomRule.Policy): String = tr(policy.title)
