/*
 * Builds the routing screen. A segmented row reports tab 0 or 1 through callbacks.onSelectTab, and
 * state.routingTab decides which sections are composed. Tab 0 lists the custom rules as RuleRow
 * items sharing one drag-reorder state, so long-press moves report through onMoveRule. Tab 1 lists
 * every known rule set as a RuleSetRow. Each change goes out through RoutingCallbacks and comes
 * back through state; the only local state is the mirror text.
 */
package win.nextbit.anynetgo.ui.screens.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import win.nextbit.anynetgo.shared.config.RegionCatalog
import win.nextbit.anynetgo.shared.config.SingBoxConfigParser.CustomRule
import win.nextbit.anynetgo.shared.presentation.GeoDownloadSource
import win.nextbit.anynetgo.shared.presentation.UiState
import win.nextbit.anynetgo.ui.components.CountryFlag
import win.nextbit.anynetgo.ui.components.DragReorderState
import win.nextbit.anynetgo.ui.components.dragReorderItem
import win.nextbit.anynetgo.ui.components.rememberDragReorder
import win.nextbit.anynetgo.ui.i18n.tr
import win.nextbit.anynetgo.ui.theme.LocalBrandTheme
import win.nextbit.anynetgo.ui.theme.SolarIcon

/**
 * Routing in two tabs (`state.routingTab`): the home region and the custom rules (tap edits, long
 * press drags to reorder, ✕ removes), and the rule sets (download source, mirror, auto-update,
 * update all, each set's download/remove/add-as-rule, entries to add a country or a geosite).
 */
@Composable
fun RoutingView(state: UiState, callbacks: RoutingCallbacks, onBack: () -> Unit) {
    val theme = LocalBrandTheme.current
    SettingsScaffold("路由分流", onBack) {
        SettingsSection(items = buildList<@Composable () -> Unit> {
            // Labels: 0 is "规则", any other value is "规则集".
            add { SegmentedRow(listOf(0, 1), state.routingTab, { if (it == 0) "规则" else "规则集" }, callbacks.onSelectTab) }
        })
        if (state.routingTab == 0) {
            // A set regionCode shows that region's name; null means follow the system and shows
            // "跟随系统" with the detected region's name.
            val region = state.regionCode?.let { RegionCatalog.name(it) }
                ?: (tr("跟随系统") + " · " + RegionCatalog.name(state.detectedRegion))
            SettingsSection("地区", "该地区的网站与 IP 直连，其余按下方规则和节点分流。", buildList<@Composable () -> Unit> {
                add { NavRow("分流地区", region, "solar.map-point", callbacks.onOpenRegion) }
            })
            // Built from the current rule count; each RuleRow's index must be its position in
            // state.customRules, which forEachIndexed gives.
            val drag = rememberDragReorder(state.customRules.size, callbacks.onMoveRule)
            SettingsSection("自定义规则", "自上而下匹配，先匹配的规则生效；长按拖动可调整顺序。", buildList<@Composable () -> Unit> {
                // Rows address rules by index for edit, move and remove, so each index refers to
                // the list as it was at this composition.
                state.customRules.forEachIndexed { i, rule -> add { RuleRow(i, rule, state, drag, callbacks) } }
                add { ActionRow("添加规则", theme.primary, "solar.add-circle", onClick = callbacks.onAddRule) }
            })
        } else {
            // Seeded from state.geoCustomMirror when this branch enters composition. Each
            // keystroke updates it and calls onMirror, so the field does not wait for state to
            // come back. Switching to tab 0 and back reseeds it, because the remembered value
            // leaves with the branch.
            var mirror by remember { mutableStateOf(state.geoCustomMirror) }
            SettingsSection(
                "下载源",
                if (state.geoDownloadSource == GeoDownloadSource.Custom) "镜像地址为存放 index.json 与各规则集文件的目录。" else null,
                buildList<@Composable () -> Unit> {
                    GeoDownloadSource.entries.forEach { s ->
                        add { RadioRow(s.title, state.geoDownloadSource == s, onClick = { callbacks.onDownloadSource(s) }) }
                    }
                    if (state.geoDownloadSource == GeoDownloadSource.Custom) {
                        add { SettingsField(mirror, "镜像地址", { mirror = it; callbacks.onMirror(it) }) }
                    }
                },
            )
            SettingsSection(null, "开启后，每次启动时自动更新已下载的规则集。", buildList<@Composable () -> Unit> {
                add { ToggleRow("自动更新", checked = state.geoAutoUpdate, onCheckedChange = callbacks.onAutoUpdate) }
                add { ActionRow("全部更新", theme.primary, "solar.refresh", onClick = callbacks.onUpdateAll) }
            })
            // Union of the index and the downloaded sets, deduplicated and sorted, so downloaded
            // sets missing from the index can still be removed. Example: available [geosite-cn,
            // geoip-us] and downloaded [geoip-us, geoip-jp] give [geoip-jp, geoip-us, geosite-cn].
            val sets = (state.availableRuleSetTags + state.downloadedRuleSetTags).distinct().sorted()
            SettingsSection(
                "规则集",
                if (sets.isEmpty()) "暂无规则集，点「全部更新」获取列表。" else null,
                sets.map { tag -> @Composable { RuleSetRow(tag, state, callbacks) } },
            )
            SettingsSection(items = buildList<@Composable () -> Unit> {
                add { NavRow("添加国家/地区", "按国家 IP 分流", "solar.map-point", callbacks.onAddCountry) }
                add { NavRow("添加 geosite", "按网站分类分流", "solar.global", callbacks.onAddGeosite) }
            })
        }
    }
}

/** One custom rule: flag or icon, value over kind (or the home-region warning), policy, remove. */
@Composable
private fun RuleRow(index: Int, rule: CustomRule, state: UiState, drag: DragReorderState, callbacks: RoutingCallbacks) {
    val t = LocalBrandTheme.current
    // Rule-set rules differ from the others in icon, displayed name and whether they can be
    // inactive.
    val geo = rule.kind == CustomRule.Kind.GEO
    // A rule-set rule does nothing while its set is not present.
    val active = !geo || rule.value in state.usableRuleSetTags
    Row(
        // The surface background moves with the dragged row, over its neighbours.
        Modifier.fillMaxWidth().dragReorderItem(drag, index).background(t.surface)
            .clickable { callbacks.onEditRule(index) }.heightIn(min = 56.dp)
            .padding(start = 16.dp, end = 8.dp, top = 8.dp, bottom = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // A geoip- rule shows the flag for the code after the prefix (geoip-jp gives jp); other
        // GEO rules show the globe, and non-GEO rules show the routing icon.
        if (geo && rule.value.startsWith("geoip-")) CountryFlag(rule.value.removePrefix("geoip-"), 22.dp)
        else SolarIcon(if (geo) "solar.global" else "solar.routing", size = 22.dp, tint = t.primary)
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) {
            Text(if (geo) geoTagName(rule.value) else rule.value,
                color = if (active) t.textPrimary else t.textSecondary, fontSize = 15.sp, maxLines = 1)
            // The home-region warning replaces the kind line, so an overriding rule whose set is
            // missing shows the warning, not "未下载".
            if (rule.overridesHomeRegion(state.homeRegionTags)) {
                Text(tr(rule.kind.title) + " · " + tr("该规则会让当前地区不再直连"), color = t.danger, fontSize = 12.sp)
            } else {
                Text(tr(rule.kind.title) + (if (!active) " · " + tr("未下载") else ""), color = t.textSecondary, fontSize = 12.sp)
            }
        }
        Text(tr(rule.policy.title), color = t.primary, fontSize = 13.sp)
        // The close icon has its own clickable, so a tap on it removes the rule instead of
        // reaching the row's edit click.
        SolarIcon("solar.close-circle", size = 20.dp, tint = t.textSecondary,
            modifier = Modifier.clip(RoundedCornerShape(6.dp)).clickable { callbacks.onRemoveRule(index) }.padding(6.dp))
    }
}

/** One rule set: name and state, "加为规则" unless a rule uses it, then "下载" or "删除". */
@Composable
private fun RuleSetRow(tag: String, state: UiState, callbacks: RoutingCallbacks) {
    val t = LocalBrandTheme.current
    val downloaded = tag in state.downloadedRuleSetTags
    // True when any GEO rule uses this tag; it hides "加为规则" below.
    val ruled = state.customRules.any { it.kind == CustomRule.Kind.GEO && it.value == tag }
    Row(
        Modifier.fillMaxWidth().heightIn(min = 52.dp).padding(start = 16.dp, end = 8.dp, top = 8.dp, bottom = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        if (tag.startsWith("geoip-")) CountryFlag(tag.removePrefix("geoip-"), 22.dp)
        else SolarIcon("solar.global", size = 22.dp, tint = t.primary)
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) {
            Text(geoTagName(tag), color = t.textPrimary, fontSize = 15.sp, maxLines = 1)
            Text(tag + " · " + tr(if (downloaded) "已下载" else "未下载"), color = t.textSecondary, fontSize = 12.sp, maxLines = 1)
        }
        if (!ruled) TextAction("加为规则", t.primary) { callbacks.onAddGeoRule(tag) }
        // Exactly one of "删除" and "下载" is shown, depending on whether the set is downloaded.
        if (downloaded) TextAction("删除", t.danger) { callbacks.onRemoveRuleSet(tag) }
        else TextAction("下载", t.primary) { callbacks.onDownload(tag) }
    }
}

/** A small tappable label. */
@Composable
private fun TextAction(label: String, color: Color, onClick: () -> Unit) {
    // The clip comes before clickable, so the ripple keeps the rounded corners. The padding comes
    // after clickable, so the padding is part of the touch area.
    Text(tr(label), Modifier.clip(RoundedCornerShape(6.dp)).clickable(onClick = onClick).padding(horizontal = 8.dp, vertical = 6.dp),
        color = color, fontSize = 14.sp)
}
