/*
 * Builds the LAN-sharing page. A toggle reports changes through onLanChanged and shows
 * state.lanShareEnabled. While sharing is on, there is one CopyRow for each address from
 * lanAddresses, each with state.lanSharePort appended. The address list is recomputed only when
 * the sharing flag changes. Each CopyRow writes its own text to the clipboard and keeps its own
 * "copied" flag.
 */
package win.nextbit.anynetgo.ui.screens.settings

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.net.Inet4Address
import java.net.NetworkInterface
import win.nextbit.anynetgo.shared.presentation.UiState
import win.nextbit.anynetgo.ui.i18n.tr
import win.nextbit.anynetgo.ui.theme.LocalBrandTheme
import win.nextbit.anynetgo.ui.theme.SolarIcon

/**
 * LAN sharing of the proxy. While on, lists this machine's LAN addresses with the port; a tap copies
 * "address:port".
 */
@Composable
fun ShareView(state: UiState, onLanChanged: (Boolean) -> Unit, onBack: () -> Unit) {
    // Read again when sharing is switched, so a network change shows on the next switch.
    val addresses = remember(state.lanShareEnabled) { lanAddresses() }

    SettingsScaffold("代理共享", onBack) {
        SettingsSection(
            footer = "开启后，同一局域网内的设备可把本机地址和端口设为代理服务器。",
            items = buildList<@Composable () -> Unit> {
                // The toggle shows the flag from state, so it flips only after the caller updates
                // state.
                add { ToggleRow("局域网共享", checked = state.lanShareEnabled, onCheckedChange = onLanChanged) }
            },
        )
        if (state.lanShareEnabled) {
            SettingsSection(
                "本机地址",
                if (addresses.isEmpty()) "未找到局域网地址，请确认本机已连入局域网。" else "点按复制，填入其他设备的代理设置。",
                addresses.map { a -> @Composable { CopyRow("$a:${state.lanSharePort}") } },
            )
        }
    }
}

/** A monospace value that copies itself on tap and then says so. */
@Composable
private fun CopyRow(value: String) {
    val t = LocalBrandTheme.current
    val clipboard = LocalClipboardManager.current
    // Keying on value resets the flag when the text changes, such as a new port. Otherwise it
    // stays true for as long as the row is shown.
    var copied by remember(value) { mutableStateOf(false) }
    Row(
        Modifier.fillMaxWidth().clickable { clipboard.setText(AnnotatedString(value)); copied = true }
            .heightIn(min = 47.dp).padding(horizontal = 16.dp, vertical = 11.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Text(value, Modifier.weight(1f), color = t.textPrimary, fontSize = 16.sp, fontFamily = FontFamily.Monospace)
        if (copied) Text(tr("已复制"), color = t.success, fontSize = 12.sp)
        SolarIcon("solar.copy", size = 18.dp, tint = t.primary)
    }
}

/** The IPv4 addresses of this machine's interfaces that are up, not loopback, not virtual, and not link-local. */
private fun lanAddresses(): List<String> = runCatching {
    // Interfaces that are down, loopback or virtual are dropped first. Then IPv6 and link-local
    // addresses are removed, and an address that appears on two interfaces is kept once. Any
    // exception during the scan gives an empty list, which shows as the "not found" footer.
    NetworkInterface.getNetworkInterfaces().toList()
        .filter { it.isUp && !it.isLoopback && !it.isVirtual }
        .flatMap { it.inetAddresses.toList() }
        .filterIsInstance<Inet4Address>()
        .filterNot { it.isLinkLocalAddress }
        .map { it.hostAddress }
        .distinct()
}.getOrDefault(emptyList())
