/*
 * Builds the screen for adding a geosite rule set as a custom rule. On entry it asks for the
 * online index through onLoad. It then lists the index's `geosite-` tags that no GEO rule uses
 * yet, each row drawn by an AddGeositeItemContent built from that list and the onPick and onBack
 * callbacks. A form above the list turns a typed name and URL into a tag and hands both to
 * onAddCustom before leaving. The list is derived from state on every recomposition, so a tag
 * drops out as soon as a rule for it appears in state.customRules.
 */
package win.nextbit.anynetgo.ui.screens.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import win.nextbit.anynetgo.shared.config.SingBoxConfigParser.CustomRule
import win.nextbit.anynetgo.shared.presentation.UiState
import win.nextbit.anynetgo.ui.i18n.tr
import win.nextbit.anynetgo.ui.theme.LocalBrandTheme

/**
 * Adds a site-category (geosite) rule set as a rule: one of the download index's `geosite-*` sets
 * (the index is reloaded on open), or one of the user's own from a name and URL.
 */
@Composable
fun AddGeositeView(
    state: UiState,
    onLoad: () -> Unit,
    onPick: (String) -> Unit,
    onAddCustom: (String, String) -> Unit,
    onBack: () -> Unit,
) {
    // Keyed on Unit, so onLoad runs once when the view enters composition, not on each
    // recomposition; the list fills in later, when state.availableRuleSetTags changes.
    LaunchedEffect(Unit) { onLoad() }
    val theme = LocalBrandTheme.current
    // The form text lives only as long as this composition; leaving the screen discards whatever
    // was typed.
    var name by remember { mutableStateOf("") }
    var url by remember { mutableStateOf("") }
    // The values of GEO rules are the rule-set tags already in use as rules; a set makes the
    // membership checks below cheap.
    val added = state.customRules.filter { it.kind == CustomRule.Kind.GEO }.map { it.value }.toSet()
    // Example: index tags [geosite-cn, geoip-cn, geosite-google] with geosite-google already a
    // rule give [geosite-cn].
    val online = state.availableRuleSetTags.filter { it.startsWith("geosite-") && it !in added }
    val row = AddGeositeItemContent(online, onPick, onBack, theme)
    // The tag gets the "geosite-" prefix the online sets carry, unless it was typed.
    val tag = name.trim().lowercase().let { if (it.isEmpty() || it.startsWith("geosite-")) it else "geosite-$it" }

    SettingsFrame("添加 geosite", onBack) {
        Box(Modifier.padding(horizontal = 16.dp, vertical = 8.dp)) {
            SettingsSection(
                "自定义规则集",
                "地址为 JSON 格式规则集文件的直链；以后更新时也从该地址下载。",
                buildList<@Composable () -> Unit> {
                    add { SettingsField(name, "名称，如 example", { name = it }) }
                    add { SettingsField(url, "https://", { url = it }) }
                    add {
                        // Stays disabled until both fields hold text; a name of only spaces trims
                        // to an empty tag. Example: " Example " becomes geosite-example.
                        ActionRow("添加", theme.primary, "solar.add-circle", enabled = tag.isNotEmpty() && url.isNotBlank()) {
                            // The URL is trimmed before it is passed on, and onBack follows so the
                            // screen closes once the set is added.
                            onAddCustom(tag, url.trim()); onBack()
                        }
                    }
                },
            )
        }
        Text(tr("在线规则集"), Modifier.padding(start = 32.dp, top = 14.dp, bottom = 6.dp), color = theme.textSecondary, fontSize = 13.sp)
        if (online.isEmpty()) {
            // Shown both while the index is still loading and when every geosite set is already a
            // rule, since both leave online empty.
            Text(tr("暂无可添加的规则集"), Modifier.padding(horizontal = 32.dp), color = theme.textSecondary, fontSize = 13.sp)
        } else {
            LazyColumn(
                Modifier.fillMaxWidth().padding(horizontal = 16.dp).padding(bottom = 16.dp)
                    .clip(RoundedCornerShape(12.dp)).background(theme.surface),
            ) {
                items(
                    count = online.size,
                    key = AddGeositeItemKey({ it as String }, online),
                    contentType = AddGeositeItemContentType(AddGeositeDefaultKey, online),
                ) { i -> with(row) { invoke(i) } }
            }
        }
    }
}
