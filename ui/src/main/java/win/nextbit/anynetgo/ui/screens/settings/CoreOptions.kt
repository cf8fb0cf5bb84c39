package win.nextbit.anynetgo.ui.screens.settings

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import win.nextbit.anynetgo.shared.config.SingBoxConfigParser
import win.nextbit.anynetgo.shared.presentation.UiState
import win.nextbit.anynetgo.ui.i18n.tr
import win.nextbit.anynetgo.ui.theme.BrandTheme
import win.nextbit.anynetgo.ui.theme.LocalBrandTheme

// The option rows of CoreSettingsView, one per call there.

/** One TUN stack choice; gVisor carries the "推荐" badge the section footer speaks of. */
@Composable
internal fun TunStackOption(
    s: SingBoxConfigParser.TunStack,
    state: UiState,
    onTunStack: (SingBoxConfigParser.TunStack) -> Unit,
) {
    RadioRow(s.title, state.tunStack == s, if (s == SingBoxConfigParser.TunStack.GVISOR) "推荐" else null, onClick = { onTunStack(s) })
}

@Composable
internal fun Ipv6Option(state: UiState, onIpv6: (Boolean) -> Unit) {
    ToggleRow("启用 IPv6", checked = state.ipv6Enabled, onCheckedChange = onIpv6)
}

/** One latency tolerance choice, in milliseconds. */
@Composable
internal fun ToleranceOption(ms: Int, state: UiState, onTolerance: (Int) -> Unit) {
    RadioRow("$ms ms", state.urlTestTolerance == ms, onClick = { onTolerance(ms) })
}

@Composable
internal fun MultiplexOption(state: UiState, onMultiplex: (Boolean) -> Unit) {
    ToggleRow("TCP 多路复用", checked = state.multiplex, onCheckedChange = onMultiplex)
}

/** "关闭日志": turns logging off and locks it again. */
@Composable
internal fun LogCloseOption(state: UiState, onCloseLogs: () -> Unit) {
    ActionRow("关闭日志", LocalBrandTheme.current.danger, "solar.lock-keyhole", enabled = state.logUnlocked, onClick = onCloseLogs)
}

/** One log level choice (trace … panic). */
@Composable
internal fun LogLevelOption(level: String, state: UiState, onSetLogLevel: (String) -> Unit) {
    RadioRow(level, state.logLevel == level, onClick = { onSetLogLevel(level) })
}

/** "开启运行日志" while logging is locked: opens the password dialog (whose text, [pw], the view keeps). */
@Composable
internal fun LogHiddenOption(@Suppress("UNUSED_PARAMETER") pw: String, onShowPassword: (Boolean) -> Unit) {
    ActionRow("开启运行日志", LocalBrandTheme.current.primary, "solar.lock-keyhole") { onShowPassword(true) }
}

/** Confirm text of the log password dialog. */
@Composable
internal fun VerifyButtonLabel(theme: BrandTheme) {
    Text(tr("确定"), color = theme.primary, fontWeight = FontWeight.SemiBold)
}

/** Cancel text of the log password dialog. */
@Composable
internal fun CancelButtonLabel(theme: BrandTheme) {
    Text(tr("取消"), color = theme.textSecondary)
}
