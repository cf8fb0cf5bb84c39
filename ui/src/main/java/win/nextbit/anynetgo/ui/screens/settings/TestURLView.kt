/*
 * Builds the latency-probe settings page. The probe URL is edited in local state and sent only by
 * "保存", which also closes the page; going back drops the edit. The method and flag-source rows
 * call their callbacks on tap and show what state holds, so they change only after the caller
 * updates state. The last row opens the GeoLite2 page and shows state.geoStatus.
 */
package win.nextbit.anynetgo.ui.screens.settings

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import win.nextbit.anynetgo.shared.presentation.NodeFlagSource
import win.nextbit.anynetgo.shared.presentation.SpeedTestMethod
import win.nextbit.anynetgo.shared.presentation.UiState

/**
 * Latency probing: the probe URL (kept by "保存"), the measuring method and where node flags come
 * from (both applied at once), and the way to the GeoLite2 database the "IP库" source reads.
 */
@Composable
fun TestURLView(
    state: UiState,
    onSave: (String) -> Unit,
    onSpeedMethod: (SpeedTestMethod) -> Unit,
    onNodeFlagSource: (NodeFlagSource) -> Unit,
    onOpenGeo: () -> Unit,
    onBack: () -> Unit,
) {
    // With no key on remember, the field is seeded from state once and later state changes do not
    // overwrite what is typed.
    var url by remember { mutableStateOf(state.urlTestUrl) }

    // The URL is trimmed before saving, so a field of only spaces saves as empty, which the footer
    // says means the default.
    SettingsScaffold("测速地址", onBack, onSave = { onSave(url.trim()); onBack() }) {
        SettingsSection(
            "探测地址",
            "「自动选择」与节点测速访问的地址，留空使用默认。",
            buildList<@Composable () -> Unit> { add { SettingsField(url, "留空使用默认", { url = it }) } },
        )
        SettingsSection(
            "测速方式",
            "URL 测试经节点访问探测地址，反映实际可用性；TCP 延迟只测到节点服务器的连接。",
            SpeedTestMethod.entries.map { m ->
                @Composable { RadioRow(m.title, state.speedTestMethod == m, onClick = { onSpeedMethod(m) }) }
            },
        )
        SettingsSection(
            "节点国家标识",
            "「节点名称」从节点名称识别国家；「IP库」用 GeoLite2 数据库按服务器 IP 判定。",
            buildList<@Composable () -> Unit> {
                NodeFlagSource.entries.forEach { s ->
                    add { RadioRow(s.title, state.nodeFlagSource == s, onClick = { onNodeFlagSource(s) }) }
                }
                // A blank geoStatus shows the "未安装" key instead. Either text goes through NavRow's
                // tr.
                add { NavRow("GeoLite2 数据库", state.geoStatus.ifEmpty { "未安装" }, "solar.server", onOpenGeo) }
            },
        )
    }
}
