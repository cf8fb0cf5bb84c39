/*
 * Builds the traffic-record screen from one UiState snapshot: a header with a clear action, live
 * upload and download cards, a stacked daily bar chart, a per-day list, totals and a footer note.
 * TrafficRecordView passes state.dailyUsage unchanged to the history, detail and totals sections.
 * Those three share the private Card wrapper, and all four sections use the UpColor/DownColor
 * pair, so one day's chart segment, list row and total have the same hue. The only local state is
 * the confirmClear flag, and clearing reaches the caller through onClear only after the dialog is
 * confirmed.
 */
package win.nextbit.anynetgo.ui.screens.traffic

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import win.nextbit.anynetgo.shared.model.DayUsage
import win.nextbit.anynetgo.shared.model.TunnelStatus
import win.nextbit.anynetgo.shared.presentation.UiState
import win.nextbit.anynetgo.ui.components.AuroraBackground
import win.nextbit.anynetgo.ui.components.Sparkline
import win.nextbit.anynetgo.ui.components.readableWidth
import win.nextbit.anynetgo.ui.i18n.tr
import win.nextbit.anynetgo.ui.screens.dashboard.LocalTabBarInset
import win.nextbit.anynetgo.ui.theme.LocalBrandTheme
import win.nextbit.anynetgo.ui.theme.SolarIcon
import win.nextbit.anynetgo.ui.theme.cardShadow
import win.nextbit.anynetgo.ui.util.formatBytesBinary
import win.nextbit.anynetgo.ui.util.formatSpeedBinary

// 上传 / 下载的配色。
private val UpColor = Color(0xFFFF5A6E)
/**
 * Upload and download colours are used together by the cards, the chart segments, the list labels
 * and the totals, so changing one changes every place that marks that direction.
 */
private val DownColor = Color(0xFF34C759)

/** 流量记录页 */
@Composable
fun TrafficRecordView(state: UiState, onClear: () -> Unit) {
    val theme = LocalBrandTheme.current
    // Only the exact On status counts as connected; every other tunnel status shows the "not
    // connected" text and an empty sparkline in both realtime cards.
    val connected = state.tunnel == TunnelStatus.On
    // A plain remember survives recomposition but not recreation of the activity, so an open
    // confirmation dialog closes on a configuration change.
    var confirmClear by remember { mutableStateOf(false) }

    // AuroraBackground is emitted first, so it sits underneath the scrolling column that follows
    // it in the same Box.
    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        AuroraBackground()
        Column(
            modifier = Modifier.fillMaxHeight()
                .then(readableWidth())
                .statusBarsPadding()
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(18.dp),
        ) {
            // 顶部标题 + 清空
            Row(
                modifier = Modifier.fillMaxWidth()
                    .padding(horizontal = 20.dp).padding(top = 18.dp).height(44.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(tr("流量记录"), color = theme.textPrimary, fontSize = 20.sp, fontWeight = FontWeight.Bold)
                Spacer(modifier = Modifier.weight(1f))
                // With no daily records, the clear label is dimmed, greyed and made unclickable,
                // so the confirmation dialog cannot be opened for an empty history.
                val enabled = state.dailyUsage.isNotEmpty()
                // The modifier order matters: clip comes before clickable so the press ripple
                // keeps the rounded shape, and padding comes after clickable so the padded area is
                // part of the touch target.
                Text(
                    text = tr("清空"),
                    color = if (enabled) theme.danger else theme.textSecondary,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.Medium,
                    modifier = Modifier.alpha(if (enabled) 1f else 0.5f)
                        .clip(RoundedCornerShape(8.dp))
                        .clickable(enabled = enabled) { confirmClear = true }
                        .padding(horizontal = 8.dp, vertical = 4.dp),
                )
            }

            Column(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 20.dp),
                verticalArrangement = Arrangement.spacedBy(18.dp),
            ) {
                // The connected flag is computed once above and passed in, rather than the section
                // reading the tunnel status itself.
                RealtimeSection(state, connected)
                HistorySection(state.dailyUsage)
                DetailSection(state.dailyUsage)
                TotalsSection(state.dailyUsage)
                // The bottom padding adds LocalTabBarInset to the fixed 20dp, so the last line can
                // scroll clear of the tab bar overlay.
                Text(
                    tr("仅统计本机隧道流量，不含其它设备或直连流量。"),
                    color = theme.textSecondary,
                    fontSize = 11.sp,
                    modifier = Modifier.fillMaxWidth()
                        .padding(bottom = 20.dp + LocalTabBarInset.current),
                )
            }
        }
    }

    // 清空前先二次确认；确认后执行 onClear。
    if (confirmClear) {
        // Each exit path resets confirmClear: outside tap, cancel and confirm. Confirm clears the
        // flag before calling onClear, and the dialog has a title but no body text.
        AlertDialog(
            onDismissRequest = { confirmClear = false },
            confirmButton = {
                TextButton(onClick = { confirmClear = false; onClear() }) {
                    Text(tr("清空"), color = theme.danger)
                }
            },
            dismissButton = {
                TextButton(onClick = { confirmClear = false }) {
                    Text(tr("取消"), color = theme.textSecondary)
                }
            },
            title = { Text(tr("清空流量记录？"), color = theme.textPrimary) },
            text = null,
            containerColor = theme.surface,
        )
    }
}

/** 🚨 实时流量区块：两个微缩卡片（上传/下载）。*/
@Composable
private fun RealtimeSection(state: UiState, connected: Boolean) {
    val theme = LocalBrandTheme.current
    Column(verticalArrangement = Arrangement.spacedBy(14.dp)) {
        Text(tr("实时流量"), color = theme.textPrimary, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
        Row(horizontalArrangement = Arrangement.spacedBy(14.dp), verticalAlignment = Alignment.Top) {
            // With no current traffic sample the card receives 0, but that number is only shown
            // while connected.
            RealtimeTrafficCard(
                title = "上传", icon = "solar.arrow-up",
                value = state.traffic?.uplink ?: 0L, history = state.upHistory,
                color = UpColor, connected = connected, modifier = Modifier.weight(1f),
            )
            RealtimeTrafficCard(
                title = "下载", icon = "solar.arrow-down",
                value = state.traffic?.downlink ?: 0L, history = state.downHistory,
                color = DownColor, connected = connected, modifier = Modifier.weight(1f),
            )
        }
    }
}

@Composable
private fun RealtimeTrafficCard(
    title: String, icon: String, value: Long, history: List<Double>,
    color: Color, connected: Boolean, modifier: Modifier,
) {
    val theme = LocalBrandTheme.current
    Column(
        modifier = modifier.height(170.dp)
            .cardShadow(RoundedCornerShape(16.dp))
            .clip(RoundedCornerShape(16.dp))
            .background(theme.surface),
        verticalArrangement = Arrangement.Top,
    ) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(start = 14.dp, top = 14.dp, end = 14.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(9.dp),
        ) {
            // The icon badge uses the direction colour at 16% alpha as a tinted circle behind the
            // full-colour icon.
            Box(
                modifier = Modifier.size(36.dp).clip(CircleShape).background(color.copy(alpha = 0.16f)),
                contentAlignment = Alignment.Center,
            ) { SolarIcon(icon, size = 18.dp, color = color) }
            Text(tr(title), color = theme.textPrimary, fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
        }
        // When disconnected, value is ignored and a fixed placeholder message is shown instead of
        // a speed.
        Text(
            text = if (connected) tr("当前") + " " + formatSpeedBinary(value) + tr("，连接正常。")
                   else tr("未连接，暂无数据。"),
            color = theme.textSecondary, fontSize = 12.sp,
            modifier = Modifier.padding(horizontal = 14.dp).padding(top = 8.dp),
        )
        // The weighted spacer takes the remaining height of the fixed 170dp card, which pins the
        // 60dp sparkline to the card's bottom edge.
        Spacer(modifier = Modifier.weight(1f))
        // Disconnected cards pass an empty list and half alpha, so stale history is not drawn
        // while the tunnel is off.
        Sparkline(
            data = if (connected) history else emptyList(), color = color,
            modifier = Modifier.fillMaxWidth().height(60.dp).alpha(if (connected) 1f else 0.5f),
        )
    }
}

/** 🚨 历史流量区块：按日堆叠柱状图（Canvas 自绘）。*/
@Composable
private fun HistorySection(days: List<DayUsage>) {
    val theme = LocalBrandTheme.current
    Card(title = tr("历史流量 · 近 30 天")) {
        if (days.isEmpty()) {
            Box(modifier = Modifier.fillMaxWidth().height(150.dp), contentAlignment = Alignment.Center) {
                Text(tr("暂无记录"), color = theme.textSecondary, fontSize = 13.sp)
            }
        } else {
            // The scale is the largest combined up+down day. For example, days of 30+10 MB and 5+5
            // MB give maxMB 40, so the first bar fills the full height. The 0.001 floor avoids
            // dividing by zero when every day is zero.
            val maxMB = days.maxOf { it.upMB + it.downMB }.coerceAtLeast(0.001)
            // remember 缓存 onDraw lambda，重组时不必重新创建闭包
            val onDraw: DrawScope.() -> Unit = remember(theme, days, maxMB) {
                {
                    val chartH = size.height
                    // 基线
                    drawRect(
                        color = theme.textSecondary.copy(alpha = 0.12f),
                        topLeft = Offset(0f, chartH - 1f), size = Size(size.width, 1f),
                    )
                    // Each day gets an equal horizontal slot, and the bar takes 60% of it, capped
                    // at 14dp. For example, a 300px-wide canvas with 30 days gives 10px slots and
                    // 6px bars centred at 5, 15, 25 and so on.
                    val slot = size.width / days.size
                    val barW = (slot * 0.6f).coerceAtMost(14.dp.toPx())
                    days.forEachIndexed { i, d ->
                        val cx = slot * i + slot / 2f
                        // Download is drawn from the baseline up, and upload is stacked on top of
                        // it. With maxMB 40 and chartH 180, a 30 MB down / 10 MB up day gives
                        // downH 135 and upH 45, so the upload segment's top reaches y 0.
                        val downH = (d.downMB / maxMB).toFloat() * chartH
                        val upH = (d.upMB / maxMB).toFloat() * chartH
                        val left = cx - barW / 2f
                        // Zero-height segments are skipped, so a day with no traffic in one
                        // direction draws nothing for it.
                        if (downH > 0f) drawRect(DownColor, topLeft = Offset(left, chartH - downH), size = Size(barW, downH))
                        if (upH > 0f) drawRect(UpColor, topLeft = Offset(left, chartH - downH - upH), size = Size(barW, upH))
                    }
                }
            }
            Canvas(modifier = Modifier.fillMaxWidth().height(180.dp), onDraw = onDraw)
        }
    }
}

/** 🚨 使用明细区块：按日倒序列表。*/
@Composable
private fun DetailSection(days: List<DayUsage>) {
    val theme = LocalBrandTheme.current
    Card(title = tr("使用明细")) {
        if (days.isEmpty()) {
            Text(tr("暂无记录"), color = theme.textSecondary, fontSize = 13.sp)
        } else {
            // asReversed gives a reversed view of the list, so the last entry of dailyUsage is
            // listed first, while the chart draws that same entry rightmost.
            val rows = days.asReversed()
            Column {
                rows.forEachIndexed { i, d ->
                    Row(
                        modifier = Modifier.fillMaxWidth().padding(vertical = 9.dp),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        Text(d.day, color = theme.textPrimary, fontSize = 14.sp)
                        Spacer(modifier = Modifier.weight(1f))
                        // The list shows the byte fields up and down, while the chart scales the
                        // separate upMB and downMB fields.
                        BytesLabel("solar.arrow-up", formatBytesBinary(d.up), UpColor)
                        BytesLabel("solar.arrow-down", formatBytesBinary(d.down), DownColor)
                    }
                    // Separators go only between rows, so no divider is drawn under the last
                    // entry.
                    if (i < rows.lastIndex) {
                        Box(Modifier.fillMaxWidth().height(1.dp).background(theme.separator))
                    }
                }
            }
        }
    }
}

@Composable
private fun BytesLabel(icon: String, text: String, color: Color) {
    // The fixed 96dp width with end alignment keeps the up and down columns lined up across rows
    // whatever the length of each formatted value.
    Row(
        modifier = Modifier.width(96.dp),
        horizontalArrangement = Arrangement.End,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        SolarIcon(icon, size = 12.dp, color = color)
        Spacer(modifier = Modifier.width(3.dp))
        Text(
            text = text, color = color, fontSize = 12.sp,
            fontFamily = FontFamily.Monospace,
        )
    }
}

/** 🚨 总计区块：上传/下载/合计三栏。*/
@Composable
private fun TotalsSection(days: List<DayUsage>) {
    val theme = LocalBrandTheme.current
    // Totals sum the byte fields over every day. An empty list yields 0 for all three columns, so
    // this section shows zeros rather than a placeholder.
    val tUp = days.sumOf { it.up }
    val tDown = days.sumOf { it.down }
    Card(title = tr("总计")) {
        Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            // Labels are passed untranslated here because TotalItem applies tr itself. Card
            // titles, by contrast, are translated by the caller.
            TotalItem("上传", tUp, UpColor, Modifier.weight(1f))
            Box(Modifier.width(1.dp).height(38.dp).background(theme.separator))
            TotalItem("下载", tDown, DownColor, Modifier.weight(1f))
            Box(Modifier.width(1.dp).height(38.dp).background(theme.separator))
            // The combined column is the sum of the two totals above and uses the theme's primary
            // colour rather than a direction colour.
            TotalItem("合计", tUp + tDown, theme.primary, Modifier.weight(1f))
        }
    }
}

@Composable
private fun TotalItem(label: String, bytes: Long, color: Color, modifier: Modifier) {
    val theme = LocalBrandTheme.current
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(4.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Label translation happens here, matching how RealtimeTrafficCard translates its title.
        Text(tr(label), color = theme.textSecondary, fontSize = 12.sp)
        Text(
            formatBytesBinary(bytes), color = color, fontSize = 14.sp,
            fontWeight = FontWeight.SemiBold, fontFamily = FontFamily.Monospace,
        )
    }
}

@Composable
private fun Card(title: String, content: @Composable () -> Unit) {
    val theme = LocalBrandTheme.current
    // cardShadow is applied before clip so the shadow is not cut off. Padding comes after
    // background so the surface colour fills the padded area, and the same order is used for the
    // realtime cards.
    Column(
        modifier = Modifier.fillMaxWidth()
            .cardShadow(RoundedCornerShape(16.dp))
            .clip(RoundedCornerShape(16.dp))
            .background(theme.surface)
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text(title, color = theme.textPrimary, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
        // Content is placed below the title with the column's 12dp spacing. Both empty-state
        // placeholders and charts go through this same slot.
        content()
    }
}
