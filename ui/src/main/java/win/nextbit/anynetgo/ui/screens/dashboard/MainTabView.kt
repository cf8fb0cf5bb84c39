/*
 * Shows the app's main screen: a full-size content area that renders one of four tab screens
 * chosen by a saved index, with a floating frosted-glass tab bar drawn over its bottom edge.
 * MainTabView owns the selected index and passes it down to GlassTabBar, which moves a highlight
 * pill to the chosen slot and sends taps back through onSelect. TabItem draws each slot. The
 * content box is a Haze source and the bar applies a Haze effect on the same HazeState, so the bar
 * blurs whatever content lies beneath it. Tab screens read LocalTabBarInset to keep their last
 * items clear of the bar.
 */
package win.nextbit.anynetgo.ui.screens.dashboard

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import dev.chrisbanes.haze.HazeState
import dev.chrisbanes.haze.hazeEffect
import dev.chrisbanes.haze.hazeSource
import dev.chrisbanes.haze.materials.HazeMaterials

import win.nextbit.anynetgo.shared.plugin.CustomerServiceTarget
import win.nextbit.anynetgo.shared.plugin.PluginPage
import win.nextbit.anynetgo.shared.presentation.UiState
import win.nextbit.anynetgo.ui.components.LocalWideLayout
import win.nextbit.anynetgo.ui.i18n.tr
import win.nextbit.anynetgo.ui.screens.account.AccountView
import win.nextbit.anynetgo.ui.screens.node.NodeTabView
import win.nextbit.anynetgo.ui.screens.settings.SettingsRoute
import win.nextbit.anynetgo.ui.screens.traffic.TrafficRecordView
import win.nextbit.anynetgo.ui.theme.LocalBrandTheme
import win.nextbit.anynetgo.ui.theme.SolarIcon

/**
 * List order fixes each tab's index: positions 0..3 here must match the branches of the when in
 * MainTabView, and the bar's slot width is divided by this list's size.
 */
private val TABS = listOf(
    Tab("连接", "solar.plug-circle"),
    Tab("节点", "solar.server"),
    Tab("流量", "solar.pie-chart"),
    Tab("我的", "solar.shield-user"),
)

/**
 * BAR_HEIGHT and BAR_BOTTOM_MARGIN feed both the bar's own layout and the content inset, so
 * changing them keeps the two in step; BAR_CORNER also sets the pill's corner, reduced by 12dp.
 */
private val BAR_HEIGHT = 74.dp
private val BAR_CORNER = 36.dp
private val BAR_BOTTOM_MARGIN = 14.dp
private val BAR_INNER_PAD = 10.dp

/**
 * 宽屏下悬浮 TabBar 的最大宽度。每个 tab item 因 maxWidth/4 自动变窄。
 */
private val TAB_BAR_MAX_WIDTH = 620.dp

/**
 * 底部悬浮 TabBar 占用的高度（含系统导航栏与底边距），
 * 供各 Tab 内的内容预留底部空间。默认为 0。
 */
val LocalTabBarInset = staticCompositionLocalOf { 0.dp }

/**
 * 主 Tab 视图：上层为当前 Tab 的内容，底部为悬浮玻璃 TabBar。
 */
@Composable
fun MainTabView(
    state: UiState,
    onToggleConnect: () -> Unit,
    onCycleRouting: () -> Unit,
    onSelectNode: (String) -> Unit,
    onSpeedTest: () -> Unit,
    onReloadNodes: suspend () -> Boolean,
    onSignOut: () -> Unit,
    onDeleteAccount: (suspend (currentPassword: String) -> String?)? = null,
    onReloadSubscription: suspend () -> Boolean,
    onClearTraffic: () -> Unit,
    onOpenSettings: (SettingsRoute) -> Unit,
    onOpenPluginPage: (PluginPage) -> Unit = {},
    onOpenCustomerService: (CustomerServiceTarget) -> Unit = {},
    onOpenPanel: () -> Unit = {},
    onOpenNotices: (PluginPage) -> Unit = {},
    onOpenReachability: (() -> Unit)? = null,
) {
    val theme = LocalBrandTheme.current
    // 四个主 Tab：连接 / 节点 / 流量 / 我的。当前选中的索引跨配置保留。
    var tab by rememberSaveable { mutableIntStateOf(0) }
    // Haze 内容共享源 — 底层 Tab 内容通过 hazeSource 暴露给悬浮 TabBar 的玻璃层。
    val hazeState = remember { HazeState() }
    // 内容区底部需预留的空间：系统导航栏 + TabBar 底边距 + TabBar 高度 + 14dp 余量。
    val navBottom = WindowInsets.navigationBars
        .asPaddingValues().calculateBottomPadding()
    // With a 24dp navigation bar this gives 24 + 14 + 74 + 14 = 126dp of bottom space for content.
    val contentBottomInset = navBottom + BAR_BOTTOM_MARGIN + BAR_HEIGHT + 14.dp

    Box(Modifier.fillMaxSize().background(theme.background)) {
        // The inset is provided only to the content subtree; the tab bar sits outside this
        // provider and so sees the default of 0dp.
        CompositionLocalProvider(LocalTabBarInset provides contentBottomInset) {
            // The Haze source wraps the content, and the bar is the later child of the outer Box,
            // so it draws on top of this content and blurs it.
            Box(Modifier.fillMaxSize().hazeSource(hazeState)) {
                // Only the selected screen is composed, so switching tabs removes the previous
                // screen from composition. The dashboard gets a tab-select callback so it can
                // switch to another tab itself.
                when (tab) {
                    0 -> DashboardView(state, onToggleConnect, onCycleRouting, { tab = it }, onOpenNotices = onOpenNotices)
                    1 -> NodeTabView(state, onSelectNode, onSpeedTest, onReloadNodes)
                    2 -> TrafficRecordView(state, onClearTraffic)
                    3 -> AccountView(
                        state, onOpenSettings, onSignOut, onReloadSubscription,
                        onDeleteAccount, onOpenPluginPage,
                        onOpenCustomerService, onOpenPanel,
                        onOpenReachability,
                    )
                    else -> Placeholder(tr(TABS[tab].label))
                }
            }
        }
        // 底部悬浮 TabBar；宽屏下限制最大宽度
        GlassTabBar(
            selected = tab,
            onSelect = { tab = it },
            hazeState = hazeState,
            modifier = Modifier.align(Alignment.BottomCenter).navigationBarsPadding()
                .padding(start = 18.dp, end = 18.dp, bottom = BAR_BOTTOM_MARGIN)
                .then(if (LocalWideLayout.current) Modifier.widthIn(max = TAB_BAR_MAX_WIDTH) else Modifier),
        )
    }
}

/**
 * 悬浮式玻璃 TabBar：
 * - solar 图标 + 文字标签
 * - Haze 毛玻璃背景（`hazeEffect` + `thin` 材质）
 * - 半透明外描边 + 阴影营造"悬浮"感
 * - 选中 tab 有 pill 背景 + 主色 0.14 alpha
 */
@Composable
private fun GlassTabBar(selected: Int, onSelect: (Int) -> Unit, hazeState: HazeState, modifier: Modifier) {
    val theme = LocalBrandTheme.current
    val shape = RoundedCornerShape(BAR_CORNER)

    // The order of the modifiers matters. The shadow comes before clip so the rounded shape does
    // not cut it off. The clip comes before hazeEffect so the blur fills only the rounded bar.
    // Padding comes last so it insets the items but not the glass or the border.
    Box(
        modifier
            .fillMaxWidth()
            .height(BAR_HEIGHT)
            // 阴影营造悬浮感
            .shadow(22.dp, shape, clip = false)
            .clip(shape)
            // 毛玻璃化 — Haze：采样 hazeSource 标记过的下层内容做模糊。
            .hazeEffect(hazeState, HazeMaterials.thin(theme.surface))
            // 外描边
            .border(1.dp, theme.textPrimary.copy(alpha = 0.10f), shape)
            .padding(horizontal = BAR_INNER_PAD, vertical = 8.dp),
    ) {
        // BoxWithConstraints supplies the width left after the 10dp horizontal padding, and that
        // width is what the slots share.
        BoxWithConstraints(Modifier.fillMaxSize()) {
            // On a wide layout the bar is capped at 620dp. Minus 2 × 10dp padding that leaves
            // 600dp, so each of the four slots is 150dp, and selecting index 2 moves the pill to x
            // = 300dp.
            val itemWidth = maxWidth / TABS.size
            // 选中 pill 背景（平滑弹性过渡）
            val pillOffset by animateDpAsState(
                targetValue = itemWidth * selected,
                animationSpec = spring(dampingRatio = 0.72f, stiffness = Spring.StiffnessMediumLow),
                label = "pillOffset",
            )
            // The pill is drawn before the Row, so it sits behind the items. Its 5dp side padding
            // leaves a gap between the pill and the slot edges, and its corner is 36 − 12 = 24dp.
            Box(
                Modifier.offset(x = pillOffset)
                    .width(itemWidth)
                    .fillMaxHeight()
                    .padding(horizontal = 5.dp)
                    .clip(RoundedCornerShape(BAR_CORNER - 12.dp))
                    .background(theme.primary.copy(alpha = 0.14f)),
            )
            // Items
            Row(Modifier.fillMaxSize()) {
                // Each item gets the same width as the pill, so the pill's offset of itemWidth ×
                // index lines up with the tapped item.
                TABS.forEachIndexed { index, t ->
                    TabItem(
                        label = t.label, icon = t.icon,
                        selected = selected == index,
                        onClick = { onSelect(index) },
                        modifier = Modifier.width(itemWidth).fillMaxHeight(),
                    )
                }
            }
        }
    }
}

@Composable
private fun TabItem(label: String, icon: String, selected: Boolean, onClick: () -> Unit, modifier: Modifier) {
    val theme = LocalBrandTheme.current
    // Runs a 240ms colour tween between the primary colour for the selected item and the secondary
    // text colour for the others; the icon and the label share this colour.
    val color by animateColorAsState(
        targetValue = if (selected) theme.primary else theme.textSecondary,
        animationSpec = tween(240),
        label = "tabColor",
    )
    // The low damping ratio lets the selected icon overshoot past 1.14 before it settles, which
    // gives a small bounce; deselecting springs it back to 1.0.
    val scale by animateFloatAsState(
        targetValue = if (selected) 1.14f else 1.0f,
        animationSpec = spring(dampingRatio = 0.5f, stiffness = Spring.StiffnessLow),
        label = "iconScale",
    )

    // 点击区域覆盖整个 tab item（含图标和标签），无 ripple
    val interact = remember { MutableInteractionSource() }
    // The remembered interaction source with a null indication makes the whole column clickable
    // without a ripple.
    Column(
        modifier = modifier.clickable(
            interactionSource = interact, indication = null, onClick = onClick,
        ),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center,
    ) {
        // The scaling is done in graphicsLayer, so the icon grows visually without changing its
        // measured size or moving the label.
        SolarIcon(
            icon,
            Modifier.graphicsLayer { scaleX = scale; scaleY = scale },
            25.dp, color,
        )
        Spacer(Modifier.height(2.dp))
        Text(
            tr(label),
            color = color,
            fontSize = 11.sp,
            fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal,
        )
    }
}

/**
 * Fills the available area with a centered label in the secondary text colour; MainTabView reaches
 * it only through its else branch.
 */
@Composable
private fun Placeholder(label: String) {
    val theme = LocalBrandTheme.current
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        Text(label, color = theme.textSecondary, fontSize = 16.sp)
    }
}
