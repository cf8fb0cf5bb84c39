/*
 * Builds the core settings screen from the given UiState, with sections for the TUN stack, an
 * optional IPv6 switch, switching tolerance, TCP multiplexing and a hidden run-log area. The
 * screen changes no settings itself: each option passes the user's choice to its callback, and
 * what is drawn as selected comes from state. Remembered local values track title taps, whether
 * the log area is revealed, whether the password dialog is open, and the typed password. The log
 * area appears after five title taps or once state reports logs unlocked, and the password leaves
 * only through onVerifyLogPassword.
 */
package win.nextbit.anynetgo.ui.screens.settings

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import win.nextbit.anynetgo.shared.config.SingBoxConfigParser
import win.nextbit.anynetgo.shared.presentation.UiState
import win.nextbit.anynetgo.ui.i18n.tr
import win.nextbit.anynetgo.ui.theme.LocalBrandTheme
import win.nextbit.anynetgo.ui.util.ipv6ToggleSupported

/**
 * Seven level names in the order they are listed as options, one row per name.
 */
private val LOG_LEVELS = listOf("trace", "debug", "info", "warn", "error", "fatal", "panic")

/** 内核设置：TUN 协议栈、IPv6、延迟容差、TCP 多路复用、运行日志(高级,隐藏式开关)。 */
@Composable
fun CoreSettingsView(
    state: UiState,
    onTunStack: (SingBoxConfigParser.TunStack) -> Unit,
    onIpv6: (Boolean) -> Unit,
    onTolerance: (Int) -> Unit,
    onMultiplex: (Boolean) -> Unit,
    onVerifyLogPassword: (String) -> Unit,
    onCloseLogs: () -> Unit,
    onSetLogLevel: (String) -> Unit,
    onBack: () -> Unit,
) {
    val theme = LocalBrandTheme.current
    // Counts title clicks toward the hidden reveal; it is plain remember state, so it resets when
    // this screen leaves composition.
    var taps by remember { mutableIntStateOf(0) }
    var revealed by remember { mutableStateOf(false) }
    // showPw opens the dialog at the end; pw holds the typed password between recompositions.
    var showPw by remember { mutableStateOf(false) }
    var pw by remember { mutableStateOf("") }

    // Because of short-circuiting, taps is only incremented while the area is hidden and locked;
    // starting from 0, the fifth such click makes it 5 and sets revealed.
    SettingsScaffold("内核设置", onBack, onTitleClick = {
        // 已显示或已开启时不再计 5 连击
        if (!revealed && !state.logUnlocked && ++taps >= 5) revealed = true
    }) {
        SettingsSection(
            "TUN 协议栈",
            "gVisor:用户态栈,最兼容(推荐);System:走系统栈,更省更快但偶有不稳;Mixed:折中。",
            buildList<@Composable () -> Unit> {
                // One option per TunStack entry, in the enum's declaration order.
                SingBoxConfigParser.TunStack.entries.forEach { s -> add { TunStackOption(s, state, onTunStack) } }
            },
        )

        // 仅在平台支持 IPv6 开关时显示
        if (ipv6ToggleSupported) {
            SettingsSection(
                "IPv6",
                "默认关闭。开启 IPv6 后若出现部分网络不可达,请关闭;确认本地 IPv6 可用后再开启。",
                buildList<@Composable () -> Unit> { add { Ipv6Option(state, onIpv6) } },
            )
        }

        SettingsSection(
            "延迟切换容差",
            "「自动选择」时,候选节点要比当前快出 超过这个毫秒数 才会切换 —— 越大越稳,越小越灵敏。",
            buildList<@Composable () -> Unit> {
                // Four fixed choices in milliseconds; the callback receives the chosen number, for
                // example 200.
                listOf(50, 100, 200, 500).forEach { ms -> add { ToleranceOption(ms, state, onTolerance) } }
            },
        )

        SettingsSection(
            null,
            "多条连接复用少量 TCP,可能降低延迟。需节点服务端开启多路复用,否则该节点会连不上。不确定请关闭。",
            buildList<@Composable () -> Unit> { add { MultiplexOption(state, onMultiplex) } },
        )

        // 运行日志:5 次点标题进入(隐藏式),需密码开启。
        // 等级仅在「开启运行日志」后显示——未开启时只见开启说明,开启后再出关闭 + 等级选项。
        if (revealed || state.logUnlocked) {
            // Once unlocked, revealed no longer matters; the close option and the level list show
            // instead of the password entry.
            if (state.logUnlocked) {
                SettingsSection(
                    "运行日志",
                    "「关闭日志」彻底关闭并重新锁定(需再次输入密码开启)。更改在重连后生效,日志仅本机可见、不上传。",
                    buildList<@Composable () -> Unit> {
                        add { LogCloseOption(state, onCloseLogs) }
                        LOG_LEVELS.forEach { lv -> add { LogLevelOption(lv, state, onSetLogLevel) } }
                    },
                )
            } else {
                // The option gets a setter for showPw, which is the only way shown here to open
                // the password dialog.
                SettingsSection(
                    "运行日志",
                    "运行日志默认关闭，需密码开启。",
                    buildList<@Composable () -> Unit> { add { LogHiddenOption(pw, { showPw = it }) } },
                )
            }
        }
    }

    if (showPw) {
        // Confirm passes pw to onVerifyLogPassword before clearing it, then closes. Cancel clears
        // pw without verifying. A dismissal outside the buttons only hides the dialog, so the
        // typed text remains on reopening.
        AlertDialog(
            onDismissRequest = { showPw = false },
            confirmButton = {
                TextButton(onClick = { onVerifyLogPassword(pw); pw = ""; showPw = false }) { VerifyButtonLabel(theme) }
            },
            dismissButton = { TextButton(onClick = { pw = ""; showPw = false }) { CancelButtonLabel(theme) } },
            title = { Text(tr("开启运行日志"), color = theme.textPrimary, fontWeight = FontWeight.Bold) },
            text = {
                Column {
                    Text(tr("请输入密码以开启运行日志。"), color = theme.textSecondary, fontSize = 13.sp)
                    // The masking transformation hides the characters on screen only; pw still
                    // holds the plain text that is passed on confirm.
                    BasicTextField(
                        value = pw,
                        onValueChange = { pw = it },
                        singleLine = true,
                        textStyle = TextStyle(color = theme.textPrimary, fontSize = 16.sp),
                        cursorBrush = SolidColor(theme.primary),
                        visualTransformation = PasswordVisualTransformation(),
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(top = 10.dp)
                            .border(1.dp, theme.separator, RoundedCornerShape(8.dp))
                            .padding(horizontal = 12.dp, vertical = 10.dp),
                    )
                }
            },
            containerColor = theme.surface,
        )
    }
}
