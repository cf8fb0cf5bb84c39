/*
 * Shows a dialog that lists every site in SiteReachability.SITES with its latest result from
 * UiState.siteProbes, looked up by host. When the dialog first enters composition it calls
 * onProbeAll once and then tries to move focus to the probe-all button. Clicking a row calls
 * onProbe with that site's host. While any listed site is Testing, the button is dimmed and
 * DialogAction drops its clicks. The dialog holds no probe data itself, so each result redraws
 * only when the caller passes a new UiState.
 */
package win.nextbit.anynetgo.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import kotlinx.coroutines.delay
import win.nextbit.anynetgo.shared.net.SiteReachability
import win.nextbit.anynetgo.shared.presentation.SiteProbeState
import win.nextbit.anynetgo.shared.presentation.UiState
import win.nextbit.anynetgo.ui.i18n.tr
import win.nextbit.anynetgo.ui.theme.LocalBrandTheme

/**
 * 网站可达性面板：标题 + 说明、「全部检测」按钮 + 站点列表，
 * 每站显示 latency / 超时 / 检测中，状态来自 [SiteProbeState]。
 */
@Composable
fun ReachabilityDialog(
    state: UiState,
    onProbe: (String) -> Unit,
    onProbeAll: () -> Unit,
    onDismiss: () -> Unit,
) {
    val theme = LocalBrandTheme.current
    // True if at least one listed site's entry is Testing; a host with no map entry does not count
    // as probing.
    val probing = SiteReachability.SITES.any { state.siteProbes[it.host] is SiteProbeState.Testing }
    // remember keeps one FocusRequester across recompositions, so the effect below and the
    // button's modifier point at the same object.
    val firstFocus = remember { FocusRequester() }
    // 打开即自动全部检测（单站 probe 仍由用户点击触发）。
    // 焦点落到「全部检测」；请求可能失败，故轮询重试。
    LaunchedEffect(Unit) {
        // The Unit key runs this block once each time the dialog enters composition, so
        // recompositions caused by incoming results do not start probing again.
        onProbeAll()
        // A throw from requestFocus counts as a failed attempt, and the loop waits 100 ms before
        // trying again; after 20 tries, about 2 seconds, it gives up without any error.
        repeat(20) {
            // return@LaunchedEffect ends the whole effect, not just this repeat pass, so focus is
            // requested only until the first success.
            if (runCatching { firstFocus.requestFocus() }.isSuccess) return@LaunchedEffect
            delay(100)
        }
    }
    Dialog(onDismissRequest = onDismiss) {
        Column(
            modifier = Modifier
                .width(420.dp)
                .clip(RoundedCornerShape(20.dp))
                .background(theme.surface)
                .padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Title + 说明
            Text(tr("网站可达性检测"), color = theme.textPrimary, fontSize = 17.sp, fontWeight = FontWeight.Bold)
            // probesViaNode picks one of two notes, saying whether this round's numbers were
            // measured through a node or over a direct connection.
            Text(
                tr(if (state.probesViaNode) "本轮经节点测得" else "本轮为直连测得"),
                color = theme.textSecondary,
                fontSize = 11.sp,
            )
            // 「全部检测」加强调边框（带边框的胶囊按钮）
            DialogAction(tr("全部检测"), dimmed = probing, onClick = onProbeAll, modifier = Modifier.focusRequester(firstFocus))
            // 每站一行
            for (site in SiteReachability.SITES) {
                // 站点行：焦点时显示焦点框 + 底色（不放大）。
                var focused by remember { mutableStateOf(false) }
                // Each row's focused flag is remembered by its position in the loop, so it stays
                // with the right row as long as SITES keeps its order. A row click always probes,
                // even while probing is true.
                Row(
                    modifier = Modifier.fillMaxWidth()
                        .clip(RoundedCornerShape(9.dp))
                        .background(if (focused) theme.primary.copy(alpha = 0.14f) else Color.Transparent)
                        .border(if (focused) 1.dp else 0.dp, if (focused) theme.primary else Color.Transparent, RoundedCornerShape(9.dp))
                        .onFocusChanged { focused = it.isFocused }
                        .clickable { onProbe(site.host) }
                        .padding(horizontal = 8.dp, vertical = 6.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    BrandIcon(site.brand, 19.dp)
                    // weight(1f) takes the width left over by the icon and the result, which
                    // pushes the result to the right edge.
                    Text(site.name, modifier = Modifier.weight(1f), color = theme.textPrimary, fontSize = 13.sp)
                    // null means the site has no result yet. A Reachable time under 500 ms is
                    // shown in the success colour and anything from 500 up in the warning colour,
                    // so 320 ms is success and 500 ms is warning.
                    when (val r = state.siteProbes[site.host]) {
                        null -> Text("—", color = theme.textSecondary, fontSize = 12.sp)
                        SiteProbeState.Testing -> CircularProgressIndicator(
                            modifier = Modifier.size(13.dp), color = theme.primary, strokeWidth = 2.dp,
                        )
                        is SiteProbeState.Done -> when (val o = r.outcome) {
                            is SiteReachability.Outcome.Reachable ->
                                Text("${o.ms} ms", color = if (o.ms < 500) theme.success else theme.warning, fontSize = 12.sp)
                            SiteReachability.Outcome.Unreachable ->
                                Text(tr("超时"), color = theme.danger, fontSize = 12.sp)
                        }
                    }
                }
            }
        }
    }
}

/** 带强调边框的胶囊操作按钮（「全部检测」样式）。
 *  焦点时轻微放大 + 底色 + 边框加粗变实。dimmed 时点击不触发。 */
@Composable
private fun DialogAction(label: String, dimmed: Boolean, onClick: () -> Unit, modifier: Modifier = Modifier) {
    val theme = LocalBrandTheme.current
    // This flag drives the scale, background and border together, and each changes at once when
    // focus moves.
    var focused by remember { mutableStateOf(false) }
    // 焦点变化瞬时生效，无动画。
    Box(
        modifier = modifier.fillMaxWidth()
            .scale(if (focused) 1.03f else 1f)
            .clip(RoundedCornerShape(12.dp))
            .background(if (focused) theme.primary.copy(alpha = 0.12f) else Color.Transparent)
            .border(
                if (focused) 2.dp else 1.dp,
                if (focused) theme.primary else theme.primary.copy(alpha = 0.5f),
                RoundedCornerShape(12.dp),
            )
            .onFocusChanged { focused = it.isFocused }
            .clickable { if (!dimmed) onClick() }
            .padding(vertical = 10.dp),
        contentAlignment = Alignment.Center,
    ) {
        // dimmed greys the label here and blocks the click above, but the box stays focusable, so
        // the opening focus request can still land on it while probing.
        Text(label, color = if (dimmed) theme.textSecondary else theme.primary, fontSize = 13.sp, fontWeight = FontWeight.Medium)
    }
}
