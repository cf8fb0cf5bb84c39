package win.nextbit.anynetgo.ui.screens.settings

import androidx.compose.runtime.Composable
import win.nextbit.anynetgo.shared.presentation.UiState

/**
 * The home region that goes direct: "跟随系统" (null) first, then the regions with a rule set, then
 * those without one (shown disabled), each list by name.
 */
@Composable
fun RegionPickerView(state: UiState, onPick: (String?) -> Unit, onBack: () -> Unit) {
    val usable = state.regionCandidates.filter { it.usable }.sortedWith(RegionCandidateNameOrder())
    val missing = state.regionCandidates.filterNot { it.usable }.sortedWith(RegionCandidateNameOrderAlt())

    SettingsScaffold("分流地区", onBack) {
        SettingsSection(
            footer = "所选地区的网站与 IP 直连，其余流量按规则走代理。",
            items = buildList<@Composable () -> Unit> {
                add { RegionPickerAutoItem(state.detectedRegion, state, onPick)() }
                usable.forEach { c -> add { RegionPickerCandidateRow(c, state, onPick)() } }
            },
        )
        if (missing.isNotEmpty()) {
            SettingsSection(
                "暂无规则集",
                "这些地区还没有可下载的规则集，暂不能选择。",
                missing.map { c -> @Composable { RegionPickerCandidateRowAlt(c, state, onPick)() } },
            )
        }
    }
}
