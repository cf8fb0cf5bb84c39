/*
 * Renders the node-selection tab: a header with a speed-test button, a title and a refresh button,
 * then a lazy grid whose content is chosen from the UiState flags. The grid shows one of three
 * things: shimmering placeholders, a single empty or error panel, or an optional
 * automatic-selection row followed by one row per node. Data only flows down from UiState, and
 * every user action leaves through the onSelectNode, onSpeedTest and onReload callbacks. AutoRow
 * and NodeRow share rowModifier for the card look and the selection border. NodeRow takes its flag
 * from nodeCountryCode and its signal bars from the latency and tested-node maps in the state.
 */
package win.nextbit.anynetgo.ui.screens.node

import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.tween
import androidx.compose.foundation.MarqueeSpacing
import androidx.compose.foundation.background
import androidx.compose.foundation.basicMarquee
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch
import win.nextbit.anynetgo.shared.config.NodeCountry
import win.nextbit.anynetgo.shared.config.NodeDisplay
import win.nextbit.anynetgo.shared.config.SingBoxNode
import win.nextbit.anynetgo.shared.presentation.NodeFlagSource
import win.nextbit.anynetgo.shared.presentation.UiState
import win.nextbit.anynetgo.ui.components.AuroraBackground
import win.nextbit.anynetgo.ui.components.CountryFlag
import win.nextbit.anynetgo.ui.components.NodeBadge
import win.nextbit.anynetgo.ui.components.NodeSignalBars
import win.nextbit.anynetgo.ui.components.RefreshButton
import win.nextbit.anynetgo.ui.i18n.tr
import win.nextbit.anynetgo.ui.screens.dashboard.LocalTabBarInset
import win.nextbit.anynetgo.ui.theme.LocalBrandTheme
import win.nextbit.anynetgo.ui.theme.SolarIcon
import win.nextbit.anynetgo.ui.theme.cardShadow

@Composable
fun NodeTabView(
    state: UiState,
    onSelectNode: (String) -> Unit,
    onSpeedTest: () -> Unit,
    onReload: suspend () -> Boolean,
) {
    val brand = LocalBrandTheme.current
    // This scope is bound to the composition, so a retry launched from the empty panel is
    // cancelled if this view leaves the screen.
    val reloadScope = rememberCoroutineScope()
    Box(Modifier.fillMaxSize()) {
        AuroraBackground()
        Column(Modifier.fillMaxSize().statusBarsPadding()) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 12.dp)
                    .padding(top = 18.dp)
                    .height(44.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The speed-test button is not clickable while a test runs, so repeated taps
                // cannot start overlapping tests.
                ToolButton(state.isSpeedTesting, "solar.bolt", onSpeedTest)
                // The two equal-weight spacers split the leftover width evenly. Both side buttons
                // are 40dp wide, so the title stays centred.
                Spacer(Modifier.weight(1f))
                Text(tr("选择节点"), color = brand.textPrimary, fontSize = 20.sp, fontWeight = FontWeight.Bold)
                Spacer(Modifier.weight(1f))
                RefreshButton(
                    onRefresh = onReload,
                    iconSize = 26.dp,
                    boxSize = 40.dp,
                    busy = state.isLoadingNodes,
                )
            }
            Spacer(Modifier.height(10.dp))

            BoxWithConstraints(Modifier.fillMaxSize()) {
                // Two columns on wide layouts.
                val columns = if (maxWidth >= 600.dp) 2 else 1
                // Used as bottom content padding, so the last rows can scroll clear of the tab bar
                // instead of ending underneath it.
                val bottomInset = LocalTabBarInset.current

                LazyVerticalGrid(
                    columns = GridCells.Fixed(columns),
                    modifier = Modifier.fillMaxSize().padding(horizontal = 16.dp),
                    contentPadding = PaddingValues(bottom = bottomInset),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // The order of checks matters because the flags can overlap. With nodesLoaded
                    // false, no nodes and a non-null nodesError, skeletons win over the error
                    // panel. An error with nodes already present still replaces the whole list
                    // with the error panel.
                    val isLoading = !state.nodesLoaded && state.nodes.isEmpty()
                    val isError = state.nodesError != null
                    val isEmpty = state.nodesLoaded && state.nodes.isEmpty()
                    if (isLoading) {
                        // Eight fixed placeholders without keys; the count does not depend on how
                        // many nodes will arrive.
                        items(8) { NodeRowSkeleton() }
                    } else if (isError || isEmpty) {
                        // maxLineSpan makes the panel cover the full row, so in the two-column
                        // layout it is not squeezed into one cell.
                        item(span = { GridItemSpan(maxLineSpan) }) {
                            // onReload is a suspend function, so the retry click launches it in
                            // the remembered scope; its Boolean result is ignored here.
                            NodesEmptyState(isError = isError, onRetry = {
                                reloadScope.launch { onReload() }
                            })
                        }
                    } else {
                        // The auto row appears only when autoNodeTag is non-null. It is selected
                        // and chosen by tag through the same path as ordinary nodes, so picking it
                        // calls onSelectNode with that tag.
                        state.autoNodeTag?.let { autoTag ->
                            item(span = { GridItemSpan(maxLineSpan) }) {
                                AutoRow(
                                    selected = autoTag == state.selectedNodeTag,
                                    onClick = { onSelectNode(autoTag) },
                                )
                            }
                        }
                        // Keying by tag keeps each row's state tied to its node across reloads and
                        // reorders. Lazy grid keys must be unique, so two nodes with the same tag
                        // would fail here.
                        items(state.nodes, key = { it.tag }) { node ->
                            NodeRow(node, state, onSelectNode)
                        }
                    }
                }
            }
        }
    }
}

@Composable
private fun NodesEmptyState(isError: Boolean, onRetry: () -> Unit) {
    val brand = LocalBrandTheme.current
    Column(
        modifier = Modifier.fillMaxWidth().padding(top = 72.dp, bottom = 24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        // A 76dp box with 38dp corners is a full circle behind the icon.
        Box(
            modifier = Modifier
                .size(76.dp)
                .clip(RoundedCornerShape(38.dp))
                .background((if (isError) brand.danger else brand.textSecondary).copy(alpha = 0.10f)),
            contentAlignment = Alignment.Center,
        ) {
            SolarIcon(
                if (isError) "solar.shield-warning" else "solar.server",
                size = 36.dp,
                color = if (isError) brand.danger else brand.textSecondary,
            )
        }
        Text(
            tr("暂无可用节点"),
            color = brand.textPrimary,
            fontSize = 16.sp,
            fontWeight = FontWeight.SemiBold,
        )
        // The title is the same in both cases; only this hint line and the icon and tint above
        // differ between error and empty.
        Text(
            tr(if (isError) "请点击刷新" else "该账号当前没有可用节点，请联系服务商"),
            color = brand.textSecondary,
            fontSize = 13.sp,
        )
        // Clipping before clickable keeps the ripple inside the rounded corners. Padding after
        // clickable makes the whole padded area tappable.
        Row(
            modifier = Modifier
                .padding(top = 4.dp)
                .clip(RoundedCornerShape(12.dp))
                .background(brand.primary.copy(alpha = 0.12f))
                .clickable(onClick = onRetry)
                .padding(horizontal = 22.dp, vertical = 11.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            SolarIcon("solar.restart-circle", size = 18.dp, color = brand.primary)
            Text(tr("重试"), color = brand.primary, fontSize = 14.sp, fontWeight = FontWeight.Medium)
        }
    }
}

@Composable
private fun rememberShimmerAlpha(): Float {
    val transition = rememberInfiniteTransition(label = "skeleton")
    // Alpha runs from 0.35 to 0.9 in 750ms and then back again because of Reverse, so one full
    // pulse lasts 1.5s.
    val alpha by transition.animateFloat(
        initialValue = 0.35f,
        targetValue = 0.9f,
        animationSpec = infiniteRepeatable(
            animation = tween(durationMillis = 750),
            repeatMode = RepeatMode.Reverse,
        ),
        label = "skeletonAlpha",
    )
    return alpha
}

@Composable
private fun NodeRowSkeleton() {
    val brand = LocalBrandTheme.current
    // The pulse is scaled by 0.18, so the fill alpha swings between 0.18 × 0.35 = 0.063 and 0.18 ×
    // 0.9 = 0.162. Each skeleton row creates its own transition.
    val shimmer = brand.textSecondary.copy(alpha = 0.18f * rememberShimmerAlpha())
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(brand.surface)
            .padding(horizontal = 14.dp, vertical = 14.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // The placeholder shapes mirror NodeRow: a 22dp round flag, a wide name bar, a shorter
        // badge bar and a small block where the signal bars go.
        Box(Modifier.size(22.dp).clip(RoundedCornerShape(11.dp)).background(shimmer))
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Box(Modifier.fillMaxWidth(0.55f).height(13.dp).clip(RoundedCornerShape(4.dp)).background(shimmer))
            Box(Modifier.fillMaxWidth(0.32f).height(10.dp).clip(RoundedCornerShape(4.dp)).background(shimmer))
        }
        Box(Modifier.size(width = 22.dp, height = 16.dp).clip(RoundedCornerShape(4.dp)).background(shimmer))
    }
}

@Composable
private fun ToolButton(busy: Boolean, icon: String, onClick: () -> Unit) {
    val brand = LocalBrandTheme.current
    // The 40dp size matches the refresh button's boxSize. Disabling clickable while busy leaves
    // only the spinner visible and inert.
    Box(
        modifier = Modifier.size(40.dp).clickable(enabled = !busy, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        if (busy) {
            CircularProgressIndicator(
                modifier = Modifier.size(22.dp),
                color = brand.primary,
                strokeWidth = 2.dp,
            )
        } else {
            SolarIcon(icon, size = 26.dp, color = brand.primary)
        }
    }
}

@Composable
private fun AutoRow(selected: Boolean, onClick: () -> Unit) {
    val brand = LocalBrandTheme.current
    // Clickable comes after the card modifier and before padding, so the ripple follows the
    // rounded card and the padding is part of the tap target.
    Row(
        modifier = rowModifier(selected)
            .clickable(onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        SolarIcon("solar.bolt", size = 22.dp, color = brand.primary)
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) {
            Text(tr("自动选择"), color = brand.textPrimary, fontSize = 15.sp, fontWeight = FontWeight.Medium)
            Text(tr("延迟最低"), color = brand.textSecondary, fontSize = 11.sp, fontWeight = FontWeight.SemiBold)
        }
        if (selected) {
            SolarIcon("solar.check-circle", size = 22.dp, color = brand.primary)
        }
    }
}

/**
 * With the IP-database source, the node's server address is looked up in nodeIPCountry. A null
 * server or a missing entry falls back to NodeCountry.code on the tag. Any other source uses
 * NodeDisplay.countryByName with the tag and meta. A null result makes NodeRow show a globe icon
 * instead of a flag.
 */
fun nodeCountryCode(state: UiState, node: SingBoxNode): String? =
    if (state.nodeFlagSource == NodeFlagSource.IpDatabase) {
        node.server?.let { state.nodeIPCountry[it] } ?: NodeCountry.code(node.tag)
    } else {
        NodeDisplay.countryByName(node.tag, node.meta)
    }

@Composable
private fun NodeRow(node: SingBoxNode, state: UiState, onSelect: (String) -> Unit) {
    val brand = LocalBrandTheme.current
    val code = nodeCountryCode(state, node)
    // Selection is matched by tag, the same value that is sent to onSelect and used as the grid
    // key.
    val selected = node.tag == state.selectedNodeTag
    Row(
        modifier = rowModifier(selected)
            .clickable { onSelect(node.tag) }
            .padding(horizontal = 14.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        if (code != null) CountryFlag(code, 22.dp)
        else SolarIcon("solar.global", size = 22.dp, color = brand.primary)
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(5.dp)) {
            // basicMarquee only scrolls when the one-line name overflows its width. Int.MAX_VALUE
            // iterations keep it cycling, starting after 1s and pausing 1.5s between passes.
            Text(
                text = node.displayName,
                modifier = Modifier.basicMarquee(
                    iterations = Int.MAX_VALUE,
                    repeatDelayMillis = 1500,
                    initialDelayMillis = 1000,
                    spacing = MarqueeSpacing(28.dp),
                ),
                color = brand.textPrimary, fontSize = 15.sp, fontWeight = FontWeight.Medium, maxLines = 1,
            )
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(5.dp),
            ) {
                // Transports render highlighted; the rest are plain tags.
                node.transports.forEach { NodeBadge(it, accent = true) }
                // Transport badges keep their natural width. The remaining tags get the rest of
                // the row through weight and scroll as a marquee when they do not fit.
                Row(
                    modifier = Modifier.weight(1f).basicMarquee(
                        iterations = Int.MAX_VALUE,
                        spacing = MarqueeSpacing(22.dp),
                    ),
                    horizontalArrangement = Arrangement.spacedBy(5.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    node.tags.forEach { NodeBadge(it) }
                }
            }
        }
        // Signal bars are drawn after the text column; the check icon is added only for the
        // selected row, so the selected row gets one extra trailing icon.
        NodeSignal(node.tag, state)
        if (selected) SolarIcon("solar.check-circle", size = 22.dp, color = brand.primary)
    }
}

@Composable
private fun NodeSignal(tag: String, state: UiState) {
    val brand = LocalBrandTheme.current
    // Latency is looked up by tag and is null for nodes without an entry. Membership in
    // testedNodes is passed separately, so a tested node need not have a latency value.
    NodeSignalBars(
        latency = state.latencies[tag],
        isTesting = state.isSpeedTesting,
        hasResult = tag in state.testedNodes,
        connected = brand.connected,
        idle = brand.textSecondary,
        failed = brand.danger,
    )
}

@Composable
private fun rowModifier(selected: Boolean): Modifier {
    val brand = LocalBrandTheme.current
    // The shadow is applied before the clip so it is drawn outside the rounded shape and not cut
    // off. When the row is not selected, the border has zero width and is transparent, so nothing
    // is drawn.
    return Modifier
        .fillMaxWidth()
        .cardShadow(RoundedCornerShape(12.dp))
        .clip(RoundedCornerShape(12.dp))
        .background(brand.surface)
        .border(
            width = if (selected) 1.5.dp else 0.dp,
            color = if (selected) brand.primary else Color.Transparent,
            shape = RoundedCornerShape(12.dp),
        )
}
