/*
 * Renders the app's about screen and a separate credits screen with Compose. AboutView stacks a
 * logo, a version line and a description above grouped rows. Those rows open a legal page in a
 * full-screen overlay, copy share text and show a notice dialog, or pass control to the caller's
 * update and credits callbacks. Two remembered states drive the overlays: `web` holds the url and
 * title of the page drawn over the settings content, and `notice` holds the dialog message;
 * setting either to null closes it. CreditsView shows a fixed commercial notice plus one entry per
 * CREDITS pair.
 */
package win.nextbit.anynetgo.ui.screens.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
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
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.intl.Locale
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import win.nextbit.anynetgo.shared.presentation.UiState
import win.nextbit.anynetgo.shared.presentation.resolveLocaleTag
import win.nextbit.anynetgo.ui.components.LogoReveal
import win.nextbit.anynetgo.ui.components.WebViewScreen
import win.nextbit.anynetgo.ui.i18n.tr
import win.nextbit.anynetgo.ui.theme.LocalBrandTheme
import win.nextbit.anynetgo.ui.theme.SolarIcon
import win.nextbit.anynetgo.ui.util.runtimeBadge

private const val DESC_ZH =
    "TorsaTix 是一款新型代理客户端，支持 HTTP、SOCKS5、Shadowsocks、" +
        "VMess、VLESS、Trojan、Hysteria、WireGuard、TUIC 等多种协议，" +
        "可对接各类第三方开源面板进行通信。本应用仅为客户端工具，" +
        "自身不提供任何代理服务器或网络代理服务。"
private const val SHARE_TEXT = "TorsaTix —— 新型代理客户端，对接各类第三方开源面板。"
/**
 * Base for the legal pages. Each row appends a lang query and a fragment naming the section, so
 * with lang "en" the privacy row builds LEGAL_BASE followed by "?lang=en#privacy".
 */
private const val LEGAL_BASE = "https://release.vendor.example/"

@Composable
fun AboutView(
    state: UiState,
    onOpenCredits: () -> Unit,
    onCheckUpdate: () -> Unit,
    onBack: () -> Unit,
) {
    val t = LocalBrandTheme.current
    val clipboard = LocalClipboardManager.current
    // Combines the user's chosen language tag with the device locale through resolveLocaleTag. The
    // result is used only as the lang parameter of the legal-page urls.
    val lang = resolveLocaleTag(state.language.tag, Locale.current.toLanguageTag())
    var notice by remember { mutableStateOf<String?>(null) }
    // A non-null value means the legal overlay is showing. Back, the arrow and nothing else reset
    // it to null.
    var web by remember { mutableStateOf<Pair<String, String>?>(null) }  // (url, title)

    // The Box lets the legal overlay, declared after the scaffold, draw on top of it at full size.
    Box(Modifier.fillMaxSize()) {
        SettingsScaffold("关于", onBack) {
            Column(
                modifier = Modifier.fillMaxWidth().padding(vertical = 10.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                LogoReveal(size = 84.dp)
                Text("TorsaTix", color = t.textPrimary, fontSize = 22.sp, fontWeight = FontWeight.Bold)
                // With appVersion "1.2.0" and runtimeBadge "beta", the version text ends in "1.2.0
                // ·  beta". An empty badge adds no separator.
                Text(
                    tr("版本") + " " + state.appVersion + runtimeBadge.let { if (it.isEmpty()) "" else "  ·  $it" },
                    color = t.textSecondary, fontSize = 12.sp,
                )
                Text(
                    tr(DESC_ZH),
                    modifier = Modifier.padding(horizontal = 24.dp, vertical = 2.dp),
                    color = t.textSecondary, fontSize = 12.sp, textAlign = TextAlign.Center,
                )
            }

            SettingsSection(items = listOf(
                { AboutRow("隐私政策", "solar.shield-check", trailing = "查看") {
                    // Assigning the pair opens the overlay. The title stays untranslated here and
                    // goes through tr only in the overlay header.
                    web = "$LEGAL_BASE?lang=$lang#privacy" to "隐私政策" } },
                { AboutRow("用户协议", "solar.document-text", trailing = "查看") {
                    web = "$LEGAL_BASE?lang=$lang#terms" to "用户协议" } },
            ))
            SettingsSection(items = listOf(
                { AboutRow("免责声明", "solar.danger-triangle", trailing = "查看") {
                    web = "$LEGAL_BASE?lang=$lang#disclaimer" to "免责声明" } },
            ))
            SettingsSection(items = listOf(
                { AboutRow("分享给好友", "solar.link") {
                    // The copied text is SHARE_TEXT, a newline, then the site link. Setting notice
                    // afterwards raises the confirmation dialog.
                    clipboard.setText(AnnotatedString("$SHARE_TEXT\nhttps://www.vendor.example/"))
                    notice = "分享链接已复制"
                } },
                { AboutRow("检查更新", "solar.download", trailing = "选择通道", onClick = onCheckUpdate) },
            ))
            SettingsSection(items = listOf(
                { AboutRow("开源组件", "solar.box", trailing = "查看", onClick = onOpenCredits) },
            ))
        }

        // In-app legal page; Back or the arrow closes it.
        web?.let { (url, title) ->
            PlatformBackHandler(true) { web = null }
            // The opaque background hides the settings content underneath. statusBarsPadding keeps
            // the header clear of the status bar.
            Column(Modifier.fillMaxSize().background(t.background).statusBarsPadding()) {
                Row(
                    modifier = Modifier.fillMaxWidth().height(52.dp).padding(horizontal = 6.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Clearing web here has the same effect as the back handler: the whole overlay
                    // leaves composition.
                    SolarIcon("solar.alt-arrow-left", size = 24.dp, tint = t.textPrimary,
                        modifier = Modifier.clickable { web = null }.padding(8.dp))
                    Text(tr(title), Modifier.padding(start = 4.dp),
                        color = t.textPrimary, fontSize = 18.sp, fontWeight = FontWeight.SemiBold)
                }
                // Takes the height left under the 52dp header row.
                WebViewScreen(url, modifier = Modifier.fillMaxSize())
            }
        }
    }

    // Sits outside the Box and shows whenever notice is non-null. Both dismissing and confirming
    // clear it. The message is passed to tr along with appVersion as a second argument.
    notice?.let {
        AlertDialog(
            onDismissRequest = { notice = null },
            confirmButton = { TextButton(onClick = { notice = null }) { Text(tr("好")) } },
            text = { Text(tr(it, state.appVersion), color = t.textPrimary, fontSize = 15.sp) },
            containerColor = t.surface,
        )
    }
}

/**
 * Shared clickable row in which the whole width is the tap target. Title and trailing go through
 * tr. A null trailing omits the label, but the right chevron is always drawn.
 */
@Composable
private fun AboutRow(title: String, icon: String, trailing: String? = null, onClick: () -> Unit) {
    val t = LocalBrandTheme.current
    Row(
        modifier = Modifier.fillMaxWidth().clickable(onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 14.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        SolarIcon(icon, size = 22.dp, tint = t.primary)
        // weight(1f) lets the title take the free width, pushing the trailing label and chevron to
        // the end.
        Text(tr(title), Modifier.weight(1f), color = t.textPrimary, fontSize = 15.sp)
        if (trailing != null) Text(tr(trailing), color = t.textSecondary, fontSize = 12.sp)
        SolarIcon("solar.alt-arrow-right", size = 14.dp, tint = t.textSecondary)
    }
}

/**
 * Its headers and texts are shown as written and do not pass through tr, unlike the about screen.
 */
@Composable
fun CreditsView(onBack: () -> Unit) {
    val t = LocalBrandTheme.current
    SettingsScaffold("Licenses & Credits", onBack) {
        SettingsSection(header = "Commercial Use", items = listOf(
            {
                Box(Modifier.fillMaxWidth().padding(16.dp)) {
                    Text(
                        "TorsaTix is proprietary commercial software. Unauthorized redistribution, reverse-engineering beyond permitted interoperability, or resale is prohibited.",
                        color = t.textPrimary, fontSize = 13.sp,
                    )
                }
            },
        ))
        // Each CREDITS pair becomes one composable item, in list order, with the name in semibold
        // above its description.
        SettingsSection(header = "Open-source & Icon Credits", items = CREDITS.map { (name, desc) ->
            @Composable {
                Column(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 12.dp)) {
                    Text(name, color = t.textPrimary, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                    Text(desc, color = t.textSecondary, fontSize = 12.sp)
                }
            }
        })
        // Leaves space under the last section.
        Spacer(Modifier.height(16.dp))
    }
}

/**
 * Name-to-attribution pairs. Adding a pair adds a row to CreditsView with no other change needed.
 */
private val CREDITS = listOf(
    "sing-box" to "Proxy protocol core (sing-box / libbox)",
    "Solar Icons" to "Icons · 480 Design, CC BY 4.0",
    "DiceBear Glyphs" to "Avatars · \"Abstract Avatars\" by Alex Sample, CC BY 4.0",
    "circle-flags" to "Country flags · SampleDev, MIT",
    "MaxMind GeoLite2" to "This product includes GeoLite2 data created by MaxMind, available from https://www.maxmind.com.",
)
