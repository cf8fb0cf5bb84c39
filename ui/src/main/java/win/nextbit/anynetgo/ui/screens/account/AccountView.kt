/*
 * Renders the account tab from a UiState and hands every action to the caller's callbacks.
 * AccountView derives the e-mail, site name and plugin pages, and keeps three remembered flags:
 * one for the account menu, one for the delete sheet and one for the sign-out dialog. These
 * overlays are drawn after the main Box so they sit above the scrolling content. The menu rows are
 * lists of composable lambdas that MenuGroup lays out in one card with hairlines between them, and
 * MenuRow translates each title itself. PlanCard turns usage into one remaining fraction, which
 * sets both the bar's width and its colours.
 */
package win.nextbit.anynetgo.ui.screens.account

import androidx.compose.foundation.Image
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
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.jetbrains.compose.resources.painterResource
import torsatix.ui.generated.resources.Res
import torsatix.ui.generated.resources.logo
import win.nextbit.anynetgo.shared.model.AccountInfo
import win.nextbit.anynetgo.shared.plugin.CustomerServiceTarget
import win.nextbit.anynetgo.shared.plugin.PluginPage
import win.nextbit.anynetgo.shared.plugin.PluginPages
import win.nextbit.anynetgo.shared.presentation.UiState
import win.nextbit.anynetgo.ui.components.AccountMenuSheet
import win.nextbit.anynetgo.ui.components.AuroraBackground
import win.nextbit.anynetgo.ui.components.DeleteAccountSheet
import win.nextbit.anynetgo.ui.components.RefreshButton
import win.nextbit.anynetgo.ui.components.pluginPageIcon
import win.nextbit.anynetgo.ui.components.pluginPageTitle
import win.nextbit.anynetgo.ui.components.readableWidth
import win.nextbit.anynetgo.ui.i18n.localizedSiteName
import win.nextbit.anynetgo.ui.i18n.tr
import win.nextbit.anynetgo.ui.screens.dashboard.LocalTabBarInset
import win.nextbit.anynetgo.ui.screens.settings.SettingsRoute
import win.nextbit.anynetgo.ui.theme.LocalBrandTheme
import win.nextbit.anynetgo.ui.theme.SolarIcon
import win.nextbit.anynetgo.ui.theme.UsageHealth
import win.nextbit.anynetgo.ui.theme.cardShadow
import win.nextbit.anynetgo.ui.util.epochToYmd
import win.nextbit.anynetgo.ui.util.gb
import win.nextbit.anynetgo.ui.util.rememberLogoPainter

/**
 * The "我的" tab: the account card (tap → account menu → delete account, when deletion is offered),
 * plan, traffic and expiry with a refresh, the operator's plugin pages, customer service, the web
 * panel, reachability, settings entries and sign-out.
 */
@Composable
fun AccountView(
    state: UiState,
    onOpenSettings: (SettingsRoute) -> Unit,
    onSignOut: () -> Unit,
    onReloadSubscription: suspend () -> Boolean,
    onDeleteAccount: (suspend (currentPassword: String) -> String?)?,
    onOpenPluginPage: (PluginPage) -> Unit,
    onOpenCustomerService: (CustomerServiceTarget) -> Unit,
    onOpenPanel: () -> Unit,
    onOpenReachability: (() -> Unit)?,
) {
    val theme = LocalBrandTheme.current
    val siteName = localizedSiteName(state)
    // With no account the e-mail is an empty string, so AccountCard, the menu sheet and the delete
    // sheet all receive "" rather than null.
    val email = state.account?.email.orEmpty()
    // These flags live only while AccountView stays in composition. Leaving the tab and coming
    // back closes any open sheet or dialog.
    var showMenu by remember { mutableStateOf(false) }
    var showDelete by remember { mutableStateOf(false) }
    var confirmSignOut by remember { mutableStateOf(false) }
    // The pages depend on both the site config and allowPurchases, so the list can change between
    // recompositions.
    val pages = PluginPages.available(state.appConfig, state.allowPurchases)
    // The support page is offered as the customer-service row, not a second time among the pages.
    val supportPage = pages.firstOrNull { it.id == "support" }

    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        AuroraBackground()
        Column(
            Modifier.fillMaxHeight().then(readableWidth()).statusBarsPadding().verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(18.dp),
        ) {
            // 顶部标题 + 刷新账号/订阅
            Row(
                Modifier.fillMaxWidth().padding(horizontal = 20.dp).padding(top = 18.dp).height(44.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(tr("我的"), color = theme.textPrimary, fontSize = 20.sp, fontWeight = FontWeight.Bold)
                Spacer(Modifier.weight(1f))
                // The suspend callback is passed through unchanged, and RefreshButton decides what
                // to do with its Boolean result.
                RefreshButton(onRefresh = onReloadSubscription, iconSize = 26.dp, boxSize = 40.dp)
            }

            // The bottom padding is 20.dp plus the tab bar inset. For example, an inset of 56.dp
            // gives 76.dp, so the sign-out group can scroll clear of the bar.
            Column(
                Modifier.fillMaxWidth().padding(horizontal = 20.dp).padding(bottom = 20.dp + LocalTabBarInset.current),
                verticalArrangement = Arrangement.spacedBy(18.dp),
            ) {
                // The card opens the account menu only when deletion is offered; the menu holds nothing else.
                AccountCard(email, siteName, state.logoBytes, onClick = onDeleteAccount?.let { { showMenu = true } })
                // Without an account the plan card is left out, and the menu groups follow the
                // account card directly.
                state.account?.let { PlanCard(it) }

                // Row order: plugin pages other than support in their given order, then customer
                // service if a support page exists, then the web panel, then reachability when its
                // callback is set. The panel row is added unconditionally, so this group is never
                // empty.
                val services = buildList<@Composable () -> Unit> {
                    pages.filter { it.id != "support" }.forEach { page ->
                        add { MenuRow(pluginPageTitle(page.id), pluginPageIcon(page.id)) { onOpenPluginPage(page) } }
                    }
                    supportPage?.let { page ->
                        add { MenuRow("在线客服", "solar.chat-round") { onOpenCustomerService(CustomerServiceTarget.SupportPage(page)) } }
                    }
                    add { MenuRow("网页面板", "solar.square-arrow-right-up", onClick = onOpenPanel) }
                    onOpenReachability?.let { open -> add { MenuRow("网站可达性检测", "solar.compass", onClick = open) } }
                }
                MenuGroup(services)

                // Three settings entries are always present, and the log viewer makes a fourth
                // only when state.logUnlocked is true.
                MenuGroup(buildList<@Composable () -> Unit> {
                    add { MenuRow("应用设置", "solar.settings") { onOpenSettings(SettingsRoute.AppSettings) } }
                    add { MenuRow("高级设置", "solar.tuning") { onOpenSettings(SettingsRoute.Advanced) } }
                    add { MenuRow("扫码登录设备", "solar.scanner") { onOpenSettings(SettingsRoute.ScanLogin) } }
                    // The log viewer is reachable once logging was unlocked in the core settings.
                    if (state.logUnlocked) add { MenuRow("运行日志", "solar.notes") { onOpenSettings(SettingsRoute.Logs) } }
                })

                // The row only raises the confirmation flag; onSignOut runs solely from the
                // dialog's confirm button.
                MenuGroup(listOf({ MenuRow("退出登录", "solar.power", tint = theme.danger, chevron = false) { confirmSignOut = true } }))
            }
        }
    }

    // The menu's delete action clears showMenu and sets showDelete in the same click, so the two
    // sheets are never shown together. No avatar is passed, only the site logo.
    if (showMenu) {
        AccountMenuSheet(
            email = email, siteName = siteName, avatarBytes = null, logoBytes = state.logoBytes,
            onDeleteAccount = { showMenu = false; showDelete = true },
            onDismiss = { showMenu = false },
        )
    }
    // The null check also lets onDeleteAccount be passed as non-null. If the callback turns null
    // while showDelete is still true, the sheet simply stops being drawn.
    if (showDelete && onDeleteAccount != null) {
        DeleteAccountSheet(email, siteName, state.logoBytes, onConfirm = onDeleteAccount, onDismiss = { showDelete = false })
    }
    // 退出前二次确认
    if (confirmSignOut) {
        // Confirm clears the flag before calling onSignOut. Cancel and an outside tap only clear
        // it.
        AlertDialog(
            onDismissRequest = { confirmSignOut = false },
            confirmButton = {
                TextButton(onClick = { confirmSignOut = false; onSignOut() }) { Text(tr("退出登录"), color = theme.danger) }
            },
            dismissButton = {
                TextButton(onClick = { confirmSignOut = false }) { Text(tr("取消"), color = theme.textSecondary) }
            },
            title = { Text(tr("退出登录？"), color = theme.textPrimary) },
            text = null,
            containerColor = theme.surface,
        )
    }
}

/** Site logo, e-mail and site name; a chevron shows when [onClick] is set. */
@Composable
private fun AccountCard(email: String, siteName: String, logoBytes: ByteArray?, onClick: (() -> Unit)?) {
    val theme = LocalBrandTheme.current
    // Modifier order matters here. Clip comes before background and clickable, so the fill and
    // ripple follow the 16.dp corners. Clickable comes before padding, so the padding is part of
    // the touch target. Without onClick the card is not clickable at all.
    Row(
        Modifier.fillMaxWidth().cardShadow(RoundedCornerShape(16.dp)).clip(RoundedCornerShape(16.dp)).background(theme.surface)
            .then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier)
            .padding(16.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        // When rememberLogoPainter yields null (for example when logoBytes is null), the bundled
        // logo resource is drawn instead. Crop fills the 48.dp square.
        Image(
            rememberLogoPainter(logoBytes) ?: painterResource(Res.drawable.logo), null,
            Modifier.size(48.dp).clip(RoundedCornerShape(13.dp)), contentScale = ContentScale.Crop,
        )
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) {
            // A middle ellipsis keeps both the start and the domain end of a long address visible
            // on one line.
            Text(email, color = theme.textPrimary, fontSize = 16.sp, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.MiddleEllipsis)
            Text(siteName, color = theme.textSecondary, fontSize = 13.sp, maxLines = 1)
        }
        if (onClick != null) SolarIcon("solar.alt-arrow-right", size = 18.dp, tint = theme.textSecondary)
    }
}

/** Plan name, the traffic bar coloured by what remains, used/total and the expiry date. */
@Composable
private fun PlanCard(account: AccountInfo) {
    val theme = LocalBrandTheme.current
    // With no total the plan is unmetered: the bar stays full.
    val remaining = if (account.totalBytes > 0) 1f - (account.usedBytes.toFloat() / account.totalBytes).coerceIn(0f, 1f) else 1f
    Column(
        Modifier.fillMaxWidth().cardShadow(RoundedCornerShape(16.dp)).clip(RoundedCornerShape(16.dp)).background(theme.surface)
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            SolarIcon("solar.verified-check", size = 20.dp, tint = theme.primary)
            // A blank plan name shows the translated "no plan" text instead.
            Text(account.planName.ifBlank { tr("未订阅套餐") }, Modifier.weight(1f), color = theme.textPrimary, fontSize = 16.sp, fontWeight = FontWeight.SemiBold, maxLines = 1)
            // A null expiresAt means no expiry, and the "long-term" text is shown.
            Text(
                account.expiresAt?.let { tr("%@ 到期", epochToYmd(it)) } ?: tr("长期有效"),
                color = theme.textSecondary, fontSize = 12.sp,
            )
        }
        // The track is the secondary text colour at 15% alpha. The inner bar's width is the
        // remaining fraction of it, so at 0 the track shows empty.
        Box(Modifier.fillMaxWidth().height(8.dp).clip(CircleShape).background(theme.textSecondary.copy(alpha = 0.15f))) {
            // The bar's brush and the remaining-traffic text colour both come from UsageHealth
            // with the same fraction, so they stay in step.
            Box(Modifier.fillMaxWidth(remaining).height(8.dp).clip(CircleShape).background(UsageHealth.brush(remaining)))
        }
        Row {
            Text(tr("已用 %@", gb(account.usedBytes)), color = theme.textSecondary, fontSize = 12.sp)
            Spacer(Modifier.weight(1f))
            // Without a positive total the text switches to "unlimited traffic", matching the full
            // bar above.
            Text(
                if (account.totalBytes > 0) tr("剩余 %@ / 共 %@", gb(account.totalBytes - account.usedBytes), gb(account.totalBytes)) else tr("不限流量"),
                color = UsageHealth.color(remaining), fontSize = 12.sp,
            )
        }
    }
}

/** One card holding [rows], separated by hairlines. */
@Composable
private fun MenuGroup(rows: List<@Composable () -> Unit>) {
    val theme = LocalBrandTheme.current
    Column(Modifier.fillMaxWidth().cardShadow(RoundedCornerShape(16.dp)).clip(RoundedCornerShape(16.dp)).background(theme.surface)) {
        rows.forEachIndexed { i, row ->
            if (i > 0) Box(Modifier.fillMaxWidth().padding(start = 62.dp).height(1.dp).background(theme.separator))
            row()
        }
    }
}

/** A row of [MenuGroup]: tinted icon, [title] (a raw zh key), chevron. */
@Composable
private fun MenuRow(title: String, icon: String, tint: Color? = null, chevron: Boolean = true, onClick: () -> Unit) {
    val theme = LocalBrandTheme.current
    // Without a tint the icon uses the brand primary colour, while the title stays textPrimary.
    val color = tint ?: theme.primary
    Row(
        Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = 14.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        // The icon sits on a circle of its own colour at 12% alpha.
        Box(Modifier.size(34.dp).clip(CircleShape).background(color.copy(alpha = 0.12f)), contentAlignment = Alignment.Center) {
            SolarIcon(icon, size = 19.dp, tint = color)
        }
        // The title goes through tr here, so callers pass zh keys untranslated. A given tint
        // colours the title too, which is how the sign-out row turns fully red.
        Text(tr(title), Modifier.weight(1f), color = if (tint != null) tint else theme.textPrimary, fontSize = 15.sp)
        if (chevron) SolarIcon("solar.alt-arrow-right", size = 18.dp, tint = theme.textSecondary)
    }
}
