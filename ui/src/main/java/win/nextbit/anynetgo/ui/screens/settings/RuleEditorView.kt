package win.nextbit.anynetgo.ui.screens.settings

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import win.nextbit.anynetgo.shared.config.RegionCatalog
import win.nextbit.anynetgo.shared.config.SingBoxConfigParser.CustomRule
import win.nextbit.anynetgo.shared.presentation.UiState
import win.nextbit.anynetgo.ui.i18n.tr
import win.nextbit.anynetgo.ui.theme.LocalBrandTheme

/**
 * Edits the rule prepared in `state.ruleDraft` (a new one, or the one at `state.ruleEditIndex`):
 * kind, value — for a rule-set rule one of the rule sets present — and policy. "保存" shows once a
 * value is given.
 */
@Composable
fun RuleEditorView(state: UiState, onSave: (CustomRule) -> Unit, onBack: () -> Unit) {
    val theme = LocalBrandTheme.current
    val kind = remember { mutableStateOf(state.ruleDraft.kind) }
    val value = remember { mutableStateOf(state.ruleDraft.value) }
    var policy by remember { mutableStateOf(state.ruleDraft.policy) }
    // The rule sets present, plus the edited rule's own set even when it is not downloaded.
    val tags = (state.usableRuleSetTags + listOfNotNull(state.ruleDraft.value.takeIf { state.ruleDraft.kind == CustomRule.Kind.GEO && it.isNotBlank() }))
        .sorted()

    SettingsScaffold(
        if (state.ruleEditIndex == null) "添加规则" else "编辑规则",
        onBack,
        onSave = if (value.value.isBlank()) null else {
            { onSave(CustomRule(kind.value, value.value.trim(), policy)); onBack() }
        },
    ) {
        SettingsSection("类型", items = buildList<@Composable () -> Unit> {
            CustomRule.Kind.entries.forEach { k ->
                add {
                    RadioRow(k.title, kind.value == k, onClick = {
                        // A tag is no domain or IP range and the other way round, so crossing the
                        // rule-set boundary empties the value.
                        if ((k == CustomRule.Kind.GEO) != (kind.value == CustomRule.Kind.GEO)) value.value = ""
                        kind.value = k
                    })
                }
            }
        })
        if (kind.value == CustomRule.Kind.GEO) {
            SettingsSection(
                "规则集",
                if (tags.isEmpty()) "还没有可用的规则集，请先在「规则集」页下载。" else null,
                // The part is called through its own invoke: passed on as a composable function value it
                // fails at run time (the class lacks the composable function type's JVM method).
                buildList<@Composable () -> Unit> { tags.forEach { tag -> add { RuleTagRow(tag, value, theme)() } } },
            )
        } else {
            SettingsSection("匹配内容", items = buildList<@Composable () -> Unit> { add { RuleKindField(value, kind)() } })
        }
        SettingsSection("策略", items = buildList<@Composable () -> Unit> {
            CustomRule.Policy.entries.forEach { p -> add { RadioRow(p.title, policy == p, onClick = { policy = p }) } }
        })
    }
}

/** The example shown in the empty value field of a rule of [kind]. */
fun kindPlaceholder(kind: CustomRule.Kind): String = when (kind) {
    CustomRule.Kind.GEO -> "geoip-cn"
    CustomRule.Kind.DOMAIN -> "www.example.com"
    CustomRule.Kind.DOMAIN_SUFFIX -> "example.com"
    CustomRule.Kind.DOMAIN_KEYWORD -> "example"
    CustomRule.Kind.IP_CIDR -> "192.168.0.0/16"
}

/**
 * The shown name of a rule-set tag: `geoip-jp` → "日本 · IP", `geosite-jp` → "日本 · 域名" for a known
 * region, else the name after `geosite-`; other tags as they are.
 */
@Composable
fun geoTagName(tag: String): String = when {
    tag.startsWith("geoip-") -> RegionCatalog.name(tag.removePrefix("geoip-")) + " · IP"
    tag.startsWith("geosite-") -> tag.removePrefix("geosite-").let { name ->
        if (RegionCatalog.regions.any { it.first == name }) RegionCatalog.name(name) + " · " + tr("域名") else name
    }
    else -> tag
}
