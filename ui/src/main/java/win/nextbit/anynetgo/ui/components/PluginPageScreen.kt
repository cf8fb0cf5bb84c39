/*
 * Shows a plugin web page inside a sheet card, with a top bar for refresh, open-in-browser and
 * close. PluginPageScreen first gets its starting address from resolve, then hands it with a
 * PluginWebHost to PluginWebView, whose callbacks drive the loading, failed and currentUrl state.
 * Refresh and open-in-browser both exchange currentUrl for a new address through their callbacks.
 * Closing only hides the SheetCard, and onClose runs after the card has left. Helpers map page ids
 * to a title and an icon name, and load a bundled script that must be present before any web view
 * is created.
 */
package win.nextbit.anynetgo.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import torsatix.ui.generated.resources.Res

import kotlinx.coroutines.launch

import win.nextbit.anynetgo.shared.plugin.PluginPage
import win.nextbit.anynetgo.ui.i18n.tr
import win.nextbit.anynetgo.ui.screens.settings.PlatformBackHandler
import win.nextbit.anynetgo.ui.theme.LocalBrandTheme
import win.nextbit.anynetgo.ui.theme.SolarIcon
import win.nextbit.anynetgo.ui.util.openExternalChecked

/**
 * Known plugin page ids get a fixed Chinese title, and any other id is shown unchanged as its own
 * title.
 */
fun pluginPageTitle(id: String): String = when (id) {
    "support" -> "在线客服"
    "invite_code" -> "邀请码"
    "invite" -> "邀请返利"
    "traffic" -> "我的流量"
    "shop" -> "商店"
    "overview" -> "概述"
    "notices" -> "公告"
    else -> id
}

/**
 * Gives SolarIcon names per page id: "invite_code" and "invite" share the gift icon, and unknown
 * ids fall back to the document icon.
 */
fun pluginPageIcon(id: String): String = when (id) {
    "support" -> "solar.dialog"
    "invite_code", "invite" -> "solar.gift"
    "traffic" -> "solar.pie-chart-3"
    "shop" -> "solar.box"
    "overview" -> "solar.home-smile-angle"
    "notices" -> "solar.bell-outline"
    else -> "solar.document-text"
}

/** 读取内置的页面可见内容探测脚本；读取失败时为 null。 */
@Composable
fun rememberReadinessProbe(): String? {
    // Starts as null on first composition, so callers get null both while the read is pending and
    // after it fails, and cannot tell the two apart.
    var probe by remember { mutableStateOf<String?>(null) }
    // Keyed on Unit, so the file is read once when this call enters composition, not again on
    // recomposition.
    LaunchedEffect(Unit) {
        probe = runCatching { Res.readBytes("files/visible_content_probe.js").decodeToString() }.getOrNull()
    }
    return probe
}

@Composable
fun PluginPageScreen(
    title: String,
    initialUrl: String?,
    resolve: suspend () -> String?,
    uiBase: String?,
    pages: List<PluginPage>,
    uaSuffix: String,
    ticketFor: suspend (String) -> String?,
    refreshUrlFor: (suspend (String) -> String?)? = null,
    browserUrlFor: (suspend (String) -> String?)? = null,
    onOpenInApp: (url: String, sourcePage: PluginPage?) -> Unit,
    onClose: () -> Unit,
    scrim: Boolean = true,
    depth: Int = 0,
    modifier: Modifier = Modifier,
) {
    val theme = LocalBrandTheme.current
    val probe = rememberReadinessProbe()
    val scope = rememberCoroutineScope()
    // 首次地址经 resolve 异步获取。
    var url by remember(initialUrl) { mutableStateOf<String?>(null) }
    // 最近一次真实停留页，刷新与外部浏览器均以其为准。
    var currentUrl by remember(initialUrl) { mutableStateOf(initialUrl ?: "") }
    // Not keyed on initialUrl. refreshOnce adds one on each successful exchange (0, then 1, then
    // 2), and the value is passed to PluginWebView with the url.
    var reloadKey by remember { mutableStateOf(0) }
    // loading and failed are keyed on initialUrl, so a new initialUrl resets the screen to loading
    // with no error; toBrowser and closing keep their values.
    var loading by remember(initialUrl) { mutableStateOf(true) }
    var failed by remember(initialUrl) { mutableStateOf(false) }
    var toBrowser by remember { mutableStateOf(false) }
    var closing by remember { mutableStateOf(false) }
    // This only starts the exit animation. onClose runs later, through SheetCard's onExited,
    // once the sheet has left the screen.
    val requestClose = { closing = true }

    // Runs again whenever initialUrl changes. A null result sets failed and leaves url null, so no
    // web view is created and only the error panel shows.
    LaunchedEffect(initialUrl) {
        val resolved = resolve()
        if (resolved == null) failed = true else { url = resolved; currentUrl = resolved }
    }
    // 系统返回键与顶部「关闭」等价，走同一离场动画关闭本页。
    PlatformBackHandler(enabled = true, onBack = requestClose)

    // The host gets an empty string while probe is null. Because probe is a key, that host is
    // replaced once the script arrives, which is also when the web view first appears.
    val host = remember(uiBase, pages, uaSuffix, probe) {
        PluginWebHost(uiBase, pages, uaSuffix, probe ?: "", { openExternalChecked(it) }, onOpenInApp, ticketFor)
    }
    // 刷新未单独给出地址来源时沿用 ticketFor。
    val refreshWith = refreshUrlFor ?: ticketFor
    // 浏览器打开未单独给出地址来源时同样沿用 ticketFor。
    val browserWith = browserUrlFor ?: ticketFor

    // 为当前页换取新地址并重新加载；取不到地址时显示错误态。
    suspend fun refreshOnce(): Boolean {
        // Setting loading before the suspending call shows the spinner during the exchange; on
        // success loading stays true until PluginWebView calls onReady. The Boolean result goes
        // back to the refresh caller.
        loading = true; failed = false
        // Uses the page the user last stayed on, not the first address. Before resolve succeeds,
        // this is initialUrl, or an empty string if that was null.
        val next = refreshWith(currentUrl)
        if (next != null) { url = next; reloadKey = reloadKey + 1 } else { loading = false; failed = true }
        return next != null
    }

    // visible is tied to closing, so requestClose starts the exit and SheetCard calls onClose
    // through onExited; with scrim false the scrim alpha is 0.
    SheetCard(
        onDismissRequest = requestClose,
        modifier = modifier,
        scrimAlpha = if (scrim) 0.32f else 0f,
        depth = depth,
        visible = !closing,
        onExited = onClose,
    ) {
        // 顶部栏：左={刷新 + 打开浏览器}，中={页面标题}，右=关闭；全部垂直居中。
        Box(Modifier.fillMaxWidth().height(68.dp).padding(horizontal = 12.dp), contentAlignment = Alignment.TopStart) {
            Row(
                modifier = Modifier
                    .align(Alignment.CenterStart)
                    .clip(RoundedCornerShape(22.dp))
                    .background(theme.surface)
                    .padding(4.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                // refreshOnce is a suspend function, so the onRefresh lambda given to
                // RefreshButton is suspending and RefreshButton runs it in a coroutine.
                RefreshButton(
                    onRefresh = { refreshOnce() },
                    iconSize = 20.dp,
                    boxSize = 36.dp,
                    background = theme.primary.copy(alpha = 0.12f),
                )
                // Only raises the flag; the LaunchedEffect below does the suspending exchange and
                // opens the browser.
                CircleIconButton(icon = "solar.square-arrow-right-up") { toBrowser = true }
            }
            // Inside the bar's padding, the left group is 4 + 36 + 6 + 36 + 4 = 86dp wide, so
            // 108dp on each side keeps the centered title clear of it and of the close text. Long
            // titles are cut to one line.
            Text(
                title,
                color = theme.textPrimary,
                fontSize = 17.sp,
                fontWeight = FontWeight.SemiBold,
                textAlign = TextAlign.Center,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.align(Alignment.Center).padding(horizontal = 108.dp),
            )
            Text(
                tr("关闭"),
                color = theme.primary,
                fontSize = 16.sp,
                fontWeight = FontWeight.Medium,
                modifier = Modifier.align(Alignment.CenterEnd).clickable { requestClose() }.padding(horizontal = 4.dp, vertical = 8.dp),
            )
        }

        // 浏览器打开：为当前页换取地址后调系统浏览器。
        LaunchedEffect(toBrowser) {
            // Resetting the flag to false afterwards lets a later tap start the effect again. Taps
            // during an exchange leave it true and do not restart the effect. A null address opens
            // nothing and shows nothing.
            if (toBrowser) {
                browserWith(currentUrl)?.let { openExternalChecked(it) }
                toBrowser = false
            }
        }

        // weight(1f) gives the page area all the height left below the 68dp bar.
        Box(modifier = Modifier.fillMaxWidth().weight(1f), contentAlignment = Alignment.TopStart) {
            // The web view is created only once both an address and the probe script exist. The
            // overlays below are drawn on top of it inside this Box.
            url?.let { requestUrl ->
                if (probe != null) {
                    PluginWebView(
                        url = requestUrl,
                        host = host,
                        reloadKey = reloadKey,
                        onReady = { loading = false },
                        onFailed = { loading = false; failed = true },
                        onCurrentUrl = { currentUrl = it },
                        modifier = Modifier.fillMaxSize(),
                    )
                }
            }
            // The spinner is hidden whenever failed is set, so the error panel never shares the
            // area with it.
            if (loading && !failed) {
                Column(
                    modifier = Modifier.fillMaxSize().background(theme.background),
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    CircularProgressIndicator(color = theme.primary)
                    Text(tr("正在加载…"), color = theme.textSecondary, fontSize = 14.sp, modifier = Modifier.padding(top = 12.dp))
                }
            }
            // Retry runs refreshOnce in the screen's coroutine scope, and the browser link raises
            // the same flag as the top-bar button.
            if (failed) {
                Column(
                    modifier = Modifier.fillMaxSize().background(theme.background),
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    SolarIcon(name = "solar.danger-triangle", size = 34.dp, color = theme.textSecondary)
                    Text(tr("无法加载，请检查网络后重试"), color = theme.textSecondary, fontSize = 14.sp, modifier = Modifier.padding(top = 10.dp))
                    Text(
                        tr("重试"),
                        color = theme.primary,
                        fontSize = 15.sp,
                        fontWeight = FontWeight.Medium,
                        modifier = Modifier
                            .padding(top = 14.dp)
                            .clickable { scope.launch { refreshOnce() } },
                    )
                    Text(tr("在浏览器打开"), color = theme.primary, fontSize = 14.sp, modifier = Modifier.padding(top = 10.dp).clickable { toBrowser = true })
                }
            }
        }
    }
}

/**
 * A round 36dp button with a tinted background. When disabled it ignores clicks and draws its icon
 * in the secondary text color.
 */
@Composable
private fun CircleIconButton(icon: String, enabled: Boolean = true, onClick: () -> Unit) {
    val theme = LocalBrandTheme.current
    Box(
        modifier = Modifier
            .size(36.dp)
            .clip(CircleShape)
            .background(theme.primary.copy(alpha = 0.12f))
            .clickable(enabled = enabled, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        SolarIcon(icon, size = 19.dp, color = if (enabled) theme.primary else theme.textSecondary)
    }
}
