/*
 * Builds a one-line DNS summary and a screen for editing DNS settings. The screen seeds local
 * editable state from `state.dns` once, changes only that local state as rows are tapped or typed
 * in, and builds a new `DnsSettings` only when saved. Saving passes that value to `onApply` and
 * then calls `onBack`. The foreign preset and the "custom" choice share a single string tag. That
 * tag is turned back into an enum when saving.
 */
package win.nextbit.anynetgo.ui.screens.settings

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import win.nextbit.anynetgo.shared.config.DnsSettings
import win.nextbit.anynetgo.shared.config.SingBoxConfigParser
import win.nextbit.anynetgo.shared.presentation.UiState
import win.nextbit.anynetgo.ui.i18n.tr

@Composable
fun dnsSummary(dns: DnsSettings): String {
    // Forced DoH wins only with a non-blank server; when enabled with a blank server, the
    // per-region summary is shown instead.
    if (dns.allDohEnabled && dns.allDohServer.isNotBlank()) return tr("强制 DoH · 自定义")
    // Custom foreign text takes precedence over the preset; the preset title is cut before " ·",
    // so "A · B" becomes "A", and a title without " ·" is used whole.
    val foreign = if (dns.foreignCustom.isNotBlank()) tr("自定义") else tr(dns.foreignPreset.title.substringBefore(" ·"))
    val domestic = when (dns.domesticMode) {
        DnsSettings.DomesticMode.TEMPLATE -> tr("默认"); DnsSettings.DomesticMode.SYSTEM -> tr("本地"); DnsSettings.DomesticMode.CUSTOM -> tr("自定义")
    }
    return tr("境外 %@ · 境内 %@", foreign, domestic)
}

@Composable
fun DNSSettingsView(state: UiState, onApply: (DnsSettings) -> Unit, onBack: () -> Unit) {
    val dns = state.dns
    // This state is remembered without keys, so later changes to `state.dns` do not reset edits
    // made on this screen.
    var foreignTag by remember { mutableStateOf(if (dns.foreignCustom.isNotBlank()) "custom" else dns.foreignPreset.name) }
    var foreignCustom by remember { mutableStateOf(dns.foreignCustom) }
    var domesticMode by remember { mutableStateOf(dns.domesticMode) }
    var domesticCustom by remember { mutableStateOf(dns.domesticCustom) }
    var allDoh by remember { mutableStateOf(dns.allDohEnabled) }
    var allDohServer by remember { mutableStateOf(dns.allDohServer) }

    // Unknown preset tags (e.g. "custom") fall back to Cloudflare.
    fun applyAndBack() {
        val fp = runCatching { SingBoxConfigParser.ForeignDNS.valueOf(foreignTag) }.getOrDefault(SingBoxConfigParser.ForeignDNS.CLOUDFLARE)
        onApply(
            DnsSettings(
                foreignPreset = fp,
                foreignCustom = if (foreignTag == "custom") foreignCustom else "",
                domesticMode = domesticMode,
                domesticCustom = domesticCustom,
                allDohEnabled = allDoh,
                allDohServer = allDohServer,
            ),
        )
        // `onApply` runs before leaving, so the new settings are handed over first.
        onBack()
    }

    SettingsScaffold("DNS 设置", onSave = { applyAndBack() }) {
        SettingsSection(
            "境外 DNS(经代理)",
            "解析境外/代理域名，经代理隧道 + DoH 加密避免被污染。「自定义」可填 DNS(IP 或 DoH)。",
            buildList<@Composable () -> Unit> {
                for (p in SingBoxConfigParser.ForeignDNS.entries) {
                    // Selection is compared by enum name, the same string that `valueOf` parses on
                    // save.
                    add { RadioRow(p.title, foreignTag == p.name, onClick = { foreignTag = p.name }) }
                }
                add { RadioRow("自定义", foreignTag == "custom", onClick = { foreignTag = "custom" }) }
                // Hiding the field does not clear `foreignCustom`; the text comes back if "custom"
                // is selected again.
                if (foreignTag == "custom") {
                    add { SettingsField(foreignCustom, "IP 或 DoH", { foreignCustom = it }) }
                }
            },
        )
        SettingsSection(
            "境内 DNS(直连)",
            "解析本国/直连域名。「默认」沿用运营方配置；「本地」用系统/路由器 DNS；「自定义」可填 DNS(IP 或 DoH)。标注「推荐」的是本平台默认值。",
            buildList<@Composable () -> Unit> {
                // Only the mode equal to `state.dnsDomesticDefault` gets the "推荐" badge.
                fun recommended(mode: DnsSettings.DomesticMode): String? = if (mode == state.dnsDomesticDefault) "推荐" else null
                add { RadioRow("默认", domesticMode == DnsSettings.DomesticMode.TEMPLATE, recommended(DnsSettings.DomesticMode.TEMPLATE), onClick = { domesticMode = DnsSettings.DomesticMode.TEMPLATE }) }
                add { RadioRow("本地", domesticMode == DnsSettings.DomesticMode.SYSTEM, recommended(DnsSettings.DomesticMode.SYSTEM), onClick = { domesticMode = DnsSettings.DomesticMode.SYSTEM }) }
                // The custom row is never given a badge, even if it is the default.
                add { RadioRow("自定义", domesticMode == DnsSettings.DomesticMode.CUSTOM, onClick = { domesticMode = DnsSettings.DomesticMode.CUSTOM }) }
                if (domesticMode == DnsSettings.DomesticMode.CUSTOM) {
                    add { SettingsField(domesticCustom, "IP 或 DoH", { domesticCustom = it }) }
                }
            },
        )
        SettingsSection(
            "DoH自定义",
            "不分境内外，所有解析都走自定DoH(经代理)。当域名已被污染、公共 DNS 也失效时用它。",
            buildList<@Composable () -> Unit> {
                add { ToggleRow("强制自定义", checked = allDoh, onCheckedChange = { allDoh = it }) }
                // The server field is shown only while the toggle is on, but its text persists
                // when hidden.
                if (allDoh) {
                    add { SettingsField(allDohServer, "https://YourDoH/dns-query", { allDohServer = it }) }
                }
            },
        )
    }
}
