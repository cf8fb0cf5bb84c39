/*
 * Renders the home dashboard from one UiState snapshot and sends every user action out through
 * callbacks. DashboardView stacks a top bar, the connect button, a status block, the speed row and
 * the current-node card over AuroraBackground. The top bar holds the logo (an optional notices
 * entry), the site name, an optional proxy-mode chip and the routing chip. The speed row selects
 * tab 2 and the node card selects tab 1 through onSelectTab. StatusBlock keeps the only local
 * state, a remembered flag for the degraded-connection dialog; everything else is recomputed from
 * state on each recomposition.
 */
package win.nextbit.anynetgo.ui.screens.dashboard

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.basicMarquee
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
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.CircleShape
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
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.jetbrains.compose.resources.painterResource

import torsatix.ui.generated.resources.Res
import torsatix.ui.generated.resources.logo

import win.nextbit.anynetgo.shared.model.TrafficStats
import win.nextbit.anynetgo.shared.model.TunnelStatus
import win.nextbit.anynetgo.shared.plugin.NoticeBadge
import win.nextbit.anynetgo.shared.plugin.PluginPage
import win.nextbit.anynetgo.shared.plugin.PluginPages
import win.nextbit.anynetgo.shared.presentation.RoutingMode
import win.nextbit.anynetgo.shared.presentation.UiState
import win.nextbit.anynetgo.ui.components.AuroraBackground
import win.nextbit.anynetgo.ui.components.ConnectButton
import win.nextbit.anynetgo.ui.components.CountryFlag
import win.nextbit.anynetgo.ui.components.DegradedDialog
import win.nextbit.anynetgo.ui.components.FlapChip
import win.nextbit.anynetgo.ui.components.NoticeBellBadge
import win.nextbit.anynetgo.ui.components.readableWidth
import win.nextbit.anynetgo.ui.i18n.localizedSiteName
import win.nextbit.anynetgo.ui.i18n.tr
import win.nextbit.anynetgo.ui.screens.node.nodeCountryCode
import win.nextbit.anynetgo.ui.theme.LocalBrandTheme
import win.nextbit.anynetgo.ui.theme.SolarIcon
import win.nextbit.anynetgo.ui.theme.cardShadow
import win.nextbit.anynetgo.ui.util.formatBytes
import win.nextbit.anynetgo.ui.util.hms
import win.nextbit.anynetgo.ui.util.rememberLogoPainter

/**
 * 主页：品牌顶栏 + 连接控制 + 连接状态 + 流量 + 当前节点。
 */
@Composable
fun DashboardView(
    state: UiState,
    onToggleConnect: () -> Unit,
    onCycleRouting: () -> Unit,
    onSelectTab: (Int) -> Unit,
    proxyModeChip: (@Composable () -> Unit)? = null,
    onOpenNotices: (PluginPage) -> Unit = {},
) {
    // Every color on this screen comes from the brand theme composition local, so a theme change
    // recolors the whole dashboard.
    val theme = LocalBrandTheme.current
    Box(Modifier.fillMaxSize()) {
        AuroraBackground()
        // The column is limited by readableWidth and insets itself below the status bar. It also
        // pads its bottom by LocalTabBarInset.current, so the last card keeps that distance from
        // the bottom edge.
        Column(
            Modifier.fillMaxHeight().then(readableWidth()).statusBarsPadding()
                .padding(20.dp).padding(bottom = LocalTabBarInset.current),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            // 1. 顶栏 品牌 + 路由 pill
            Row(
                Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // 顶栏 logo：公告模块可用时 logo 可点进入公告，右上角挂小铃铛
                val noticesPage = PluginPages.page("notices", state.appConfig, state.allowPurchases)
                // The && short-circuits, so NoticeBadge.shouldPulse is only evaluated when the
                // notices page exists for the current config and purchase flag.
                val noticesPulse = noticesPage != null &&
                    NoticeBadge.shouldPulse(state.noticeLatestAt, state.noticeSeenAt, state.nowEpochSeconds)
                Box {
                    // rememberLogoPainter can return null, for example when no logo bytes are
                    // loaded; the Image below then falls back to the bundled Res.drawable.logo.
                    val logoPainter = rememberLogoPainter(state.logoBytes)
                    // Clip comes before clickable, so the touch feedback stays inside the rounded
                    // square. The click handler is attached only when a notices page exists,
                    // otherwise the logo is inert.
                    val logoMod = Modifier.size(30.dp).clip(RoundedCornerShape(7.dp))
                        .let { if (noticesPage != null) it.clickable { onOpenNotices(noticesPage) } else it }
                    // The logo has a null content description, so accessibility services skip it.
                    Image(
                        logoPainter ?: painterResource(Res.drawable.logo),
                        null,
                        logoMod,
                        contentScale = ContentScale.Crop,
                    )
                    // 公告小铃铛，有新公告时脉冲
                    if (noticesPage != null) NoticeBellBadge(
                        noticesPulse,
                        Modifier.align(Alignment.TopEnd).offset(x = 7.dp, y = (-7).dp),
                        theme.primary,
                    )
                }
                // 站点名；过长时滚动显示
                Text(
                    localizedSiteName(state),
                    modifier = Modifier.weight(1f).basicMarquee(),
                    color = theme.textPrimary, fontSize = 20.sp, fontWeight = FontWeight.Bold, maxLines = 1,
                )
                // When no proxyModeChip slot is passed, nothing takes its place and the site
                // name's weight absorbs the space.
                proxyModeChip?.invoke()
                RoutingChip(state.routingMode, onCycleRouting)
            }
            // This spacer and the one after StatusBlock share the leftover height equally, which
            // centres the button and status between the top bar and the cards. The ConnectButton's
            // last argument is false only when the node list is empty and the tunnel is Off.
            Spacer(Modifier.weight(1f))
            // 2. 大圆 PWR 按钮
            ConnectButton(
                state.tunnel, state.isStarting, onToggleConnect,
                state.nodes.isNotEmpty() || state.tunnel != TunnelStatus.Off,
            )
            StatusBlock(state)
            Spacer(Modifier.weight(1f))
            // 3. 上下行速度卡
            SpeedRow(state.traffic) { onSelectTab(2) }
            // 4. 当前节点卡
            val currentNode = state.nodes.firstOrNull { it.tag == state.selectedNodeTag }
            // currentNode is the first node whose tag equals selectedNodeTag. If none matches, the
            // code is null and the card shows the globe fallback; the displayed name still comes
            // from nodeRowName.
            LocationCard(
                nodeName = state.nodeRowName,
                code = currentNode?.let { nodeCountryCode(state, it) },
            ) { onSelectTab(1) }
            // This fixed gap adds to the tab bar inset already applied as bottom padding.
            Spacer(Modifier.height(28.dp))
        }
    }
}

/**
 * The FlapChip receives every RoutingMode entry, with the title and icon read from each mode. Text
 * tint and background ignore the mode, so all modes share textPrimary at 0.88 alpha on the theme
 * background. A tap only forwards to onTap; the caller decides the next mode.
 */
@Composable
private fun RoutingChip(mode: RoutingMode, onTap: () -> Unit) {
    val theme = LocalBrandTheme.current
    FlapChip(mode, RoutingMode.entries, { it.title }, { it.icon }, { _ -> theme.textPrimary.copy(alpha = 0.88f) }, { _ -> theme.background }, onTap)
}

@Composable
private fun StatusBlock(state: UiState) {
    val theme = LocalBrandTheme.current
    // Only TunnelStatus.On counts as connected. Connecting and Disconnecting use the cross icon,
    // the secondary tint and no timer.
    val on = state.tunnel == TunnelStatus.On
    // The flag is set by InfoDot and cleared by the dialog's dismiss callback. A later change of
    // tunnel state does not reset it, so an open dialog stays open.
    var degradedDialog by remember { mutableStateOf(false) }
    // 固定高度块：计时行出现或消失时整体高度不变。
    Column(Modifier.height(96.dp), horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.Center) {
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
            SolarIcon(
                if (on) "solar.shield-check" else "solar.shield-cross", size = 20.dp,
                tint = if (on) theme.connected else theme.textSecondary,
            )
            Text(
                when {
                    // isStarting is checked before the tunnel status. If isStarting is true while
                    // the tunnel is still Off, the label reads 连接中… instead of 未连接.
                    state.isStarting -> "连接中…"
                    state.tunnel == TunnelStatus.On -> "已连接"
                    state.tunnel == TunnelStatus.Connecting -> "连接中…"
                    state.tunnel == TunnelStatus.Disconnecting -> "断开中…"
                    else -> "未连接"
                }.tr(),
                color = if (on) theme.connected else theme.textSecondary, fontSize = 17.sp, fontWeight = FontWeight.SemiBold,
            )
            // 已连接但连接降级时，在状态旁挂 ⓘ，点开显示说明。
            if (on && state.connectionDegraded) {
                // The info dot appears only when both conditions hold; a degraded flag while not
                // On shows nothing.
                InfoDot { degradedDialog = true }
            }
        }
        // 连接时长只在已连接时显示（连接中不显示计时）
        if (on) {
            // These three rows exist only while On; the fixed 96dp column height above keeps the
            // cards below from jumping. hms formats connectedSeconds.
            Spacer(Modifier.height(6.dp))
            Text("连接时长".tr(), color = theme.textSecondary, fontSize = 12.sp)
            Text(
                hms(state.connectedSeconds), color = theme.textPrimary, fontSize = 34.sp,
                fontWeight = FontWeight.Bold, fontFamily = FontFamily.Monospace,
            )
        }
    }
    // The dialog is emitted outside the fixed-height column, so it does not compete with the
    // status rows for space.
    if (degradedDialog) DegradedDialog { degradedDialog = false }
}

/** 「已连接·降级」：极简 ⓘ 圆点，点开说明。 */
@Composable
private fun InfoDot(onClick: () -> Unit) {
    // The 22dp circle gives a larger tap target than the 16dp icon inside it, and clipping keeps
    // the touch feedback round.
    val theme = LocalBrandTheme.current
    Box(
        Modifier.size(22.dp).clip(CircleShape).clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) { SolarIcon("solar.info-circle", size = 16.dp, tint = theme.textSecondary) }
}

/**
 * The whole row is one tap target. A null traffic value shows 0 for both directions instead of
 * hiding the cards.
 */
@Composable
private fun SpeedRow(traffic: TrafficStats?, onTap: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().clickable(onClick = onTap),
        horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top,
    ) {
        // 语义流量色：上行 #FF5A6E / 下行 #34C759
        SpeedCard("solar.arrow-up", "上传", traffic?.uplink ?: 0L, 0xFFFF5A6EL, Modifier.weight(1f))
        // The hex values are ARGB longs; the leading FF makes them fully opaque when Color(Long)
        // converts them in SpeedCard.
        SpeedCard("solar.arrow-down", "下载", traffic?.downlink ?: 0L, 0xFF34C759L, Modifier.weight(1f))
    }
}

/**
 * The shadow is applied before the clip so it is drawn outside the rounded shape rather than cut
 * off. The label is translated with tr, and the value goes through formatBytes with a "/s" suffix,
 * so it is treated as bytes per second.
 */
@Composable
private fun SpeedCard(icon: String, label: String, value: Long, colorHex: Long, modifier: Modifier) {
    val theme = LocalBrandTheme.current
    Row(
        modifier.cardShadow(RoundedCornerShape(14.dp)).clip(RoundedCornerShape(14.dp))
            .background(theme.surface).padding(horizontal = 14.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        SolarIcon(icon, size = 16.dp, tint = Color(colorHex))
        Column {
            Text(label.tr(), color = theme.textSecondary, fontSize = 11.sp)
            Text(
                "${formatBytes(value)}/s", color = theme.textPrimary, fontSize = 14.sp,
                fontWeight = FontWeight.SemiBold,
            )
        }
    }
}

/**
 * The whole card, including the flag or globe and the chevron, is a single click target that calls
 * onTap.
 */
@Composable
private fun LocationCard(nodeName: String, code: String?, onTap: () -> Unit) {
    val theme = LocalBrandTheme.current
    Row(
        Modifier.fillMaxWidth().cardShadow(RoundedCornerShape(16.dp)).clip(RoundedCornerShape(16.dp))
            .background(theme.surface).clickable(onClick = onTap)
            .padding(horizontal = 16.dp, vertical = 14.dp),
        verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // 品牌：节点前显示国旗徽标（取不到国旗时退回强调色地球）。
        if (code != null) CountryFlag(code, 36.dp)
        else Box(
            Modifier.size(36.dp).clip(CircleShape).background(theme.primary.copy(alpha = 0.12f)),
            contentAlignment = Alignment.Center,
        ) { SolarIcon("solar.global", size = 20.dp, tint = theme.primary) }
        // The node name also goes through tr, so a name that matches a translation key is shown
        // translated. With weight(1f) and maxLines = 1 it fills the space left between the badge
        // and the chevron.
        Text(
            nodeName.tr(), Modifier.weight(1f), color = theme.textPrimary, fontSize = 15.sp,
            fontWeight = FontWeight.SemiBold, maxLines = 1,
        )
        // The chevron has a fixed 14dp size, so long names shrink only the text's share of the
        // row.
        SolarIcon("solar.alt-arrow-right", size = 14.dp, tint = theme.textSecondary)
    }
}
