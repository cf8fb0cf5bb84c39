/*
 * Renders a single custom rule, choosing display text, flag and subtitle from the rule's kind, its
 * activity and the home region tags. The subtitle shows either a danger-coloured override warning
 * or the kind plus an optional not-downloaded note.
 */
package win.nextbit.anynetgo.ui.screens.dashboard

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.material3.Text

import win.nextbit.anynetgo.shared.config.SingBoxConfigParser
import win.nextbit.anynetgo.ui.components.CountryFlag
import win.nextbit.anynetgo.ui.i18n.tr
import win.nextbit.anynetgo.ui.screens.settings.geoTagName
import win.nextbit.anynetgo.ui.theme.LocalBrandTheme
import win.nextbit.anynetgo.ui.theme.SolarIcon

/** Row content for one custom rule in the TV rules list: kind icon, value, kind/status line and policy. */
@Composable
internal fun RuleItem(rule: SingBoxConfigParser.CustomRule, active: Boolean, homeTags: List<String>) {
    Row(
        Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        SolarIcon(kindIcon(rule.kind), null, 22.dp, LocalBrandTheme.current.primary)
        // Only GEO rules with a geoip- value get a flag; for example geoip-jp passes jp to
        // CountryFlag.
        if (rule.kind == SingBoxConfigParser.CustomRule.Kind.GEO && rule.value.startsWith("geoip-")) {
            CountryFlag(rule.value.removePrefix("geoip-"), 22.dp)
        }
        // weight(1f) gives this column the width left between the icons and the policy label.
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) {
            // GEO values go through geoTagName, other kinds show the raw value; inactive rules use
            // the secondary colour.
            Text(
                if (rule.kind == SingBoxConfigParser.CustomRule.Kind.GEO) geoTagName(rule.value) else rule.value,
                color = if (active) SWhite else SSecondary,
                fontSize = 15.sp,
                maxLines = 1,
            )
            // The override warning wins over the not-downloaded note, so an inactive overriding
            // rule shows only the warning.
            if (rule.overridesHomeRegion(homeTags)) {
                Text(
                    tr(rule.kind.title) + " · " + tr("该规则会让当前地区不再直连"),
                    color = LocalBrandTheme.current.danger,
                    fontSize = 12.sp,
                )
            } else {
                Text(tr(rule.kind.title) + (if (!active) " · " + tr("未下载") else ""), color = SSecondary, fontSize = 12.sp)
            }
        }
        // The translated policy title sits at the row's trailing end.
        Text(tr(rule.policy.title), color = LocalBrandTheme.current.primary, fontSize = 13.sp)
    }
}
