/*
 * Renders a TV login screen with two modes: QR pairing, which is the default, and manual code
 * entry. TvLoginView holds the mode flag. While scan mode is shown, it keeps a pairing session
 * open on AppViewModel, starting it on entry and disposing of it on exit. The right pane shows
 * either PlatformCodeView or TvScanContent, which picks its visuals from state.pairingStatus and
 * draws the code through QrCard. Focus is pinned to the first ModeChip through one shared
 * FocusRequester, both after each mode change and whenever a key arrives while nothing inside the
 * screen is focused.
 */
package win.nextbit.anynetgo.ui.screens.auth

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusGroup
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay
import win.nextbit.anynetgo.shared.presentation.AppViewModel
import win.nextbit.anynetgo.shared.presentation.PairingStatus
import win.nextbit.anynetgo.shared.presentation.UiState
import win.nextbit.anynetgo.ui.components.QrImage
import win.nextbit.anynetgo.ui.components.StarryBackground
import win.nextbit.anynetgo.ui.i18n.tr
import win.nextbit.anynetgo.ui.theme.LocalBrandTheme
import win.nextbit.anynetgo.ui.theme.SolarIcon

/**
 * TV 登录:双模式。
 * 默认「扫码登录」,用已登录的手机版扫码登录本机,免账号密码。
 * 切到「手动输入」走识别码/账号登录。扫码模式右上角有设置齿轮。
 */
@Composable
fun TvLoginView(
    state: UiState,
    viewModel: AppViewModel,
    onOpenSettings: () -> Unit = {},
) {
    val theme = LocalBrandTheme.current
    // False means scan mode. The chips and PlatformCodeView's onScanLogin callback flip this flag,
    // and that decides both the right pane and whether the pairing effect is in composition.
    var manual by remember { mutableStateOf(false) }
    // This requester is attached only to the "扫码登录" chip, so both the retry loop and the key
    // interceptor always send focus there, whichever mode is selected.
    val firstFocus = remember { FocusRequester() }

    // 模式切换 / 重入时把焦点拉回一级按钮;失败则每 100ms 重试,最多 20 次。
    LaunchedEffect(manual) {
        // The effect is keyed on manual, so it reruns on every mode switch. requestFocus throws
        // while the requester is not yet attached to a laid-out node, and runCatching turns that
        // into a retry. The worst case is 20 failures with a 100 ms wait after each, about 2 s,
        // before it gives up silently.
        repeat(20) {
            val ok = runCatching { firstFocus.requestFocus() }.isSuccess
            if (ok) return@LaunchedEffect
            delay(100)
        }
    }
    // This is true while any descendant of the root Box holds focus, because it is read from
    // hasFocus on the group. The key interceptor below depends on it.
    var screenFocused by remember { mutableStateOf(false) }

    // This effect sits in composition only while manual is false. Switching to manual removes it
    // and runs disposePairLogin. Switching back re-enters composition and calls startPairLogin
    // again, even though the key is Unit. Leaving the screen also disposes the session.
    if (!manual) {
        DisposableEffect(Unit) {
            viewModel.startPairLogin()
            onDispose { viewModel.disposePairLogin() }
        }
    }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(theme.background)
            // 屏幕内没有焦点时,任意按键按下先把焦点拉回第一个模式按钮,并吞掉该按键。
            .onFocusChanged { screenFocused = it.hasFocus }
            .focusGroup()
            .onPreviewKeyEvent { ev ->
                if (screenFocused) return@onPreviewKeyEvent false
                // Only KeyDown is intercepted, so KeyUp and other types pass through unconsumed.
                // Returning true consumes the press, so the first key only restores focus and does
                // not also navigate or click.
                if (ev.type != KeyEventType.KeyDown) return@onPreviewKeyEvent false
                runCatching { firstFocus.requestFocus() }
                true
            },
    ) {
        // The starry background is drawn first, so it stays behind the gear and the content row.
        StarryBackground()

        if (!manual) {
            // 右上角设置齿轮(仅扫码模式)
            var gearFocused by remember { mutableStateOf(false) }
            // onFocusChanged comes before clickable, so it observes the focus state that clickable
            // makes possible. The inner 10 dp padding after clickable lies inside the clickable
            // area. When focused, the gear grows to 1.15x and gets a 20% primary fill and a 2 dp
            // white ring. Otherwise the ring is 0 dp and transparent.
            Box(
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .padding(top = 20.dp, end = 28.dp)
                    .scale(if (gearFocused) 1.15f else 1f)
                    .clip(CircleShape)
                    .background(if (gearFocused) theme.primary.copy(alpha = 0.2f) else Color.Transparent)
                    .border(
                        if (gearFocused) 2.dp else 0.dp,
                        if (gearFocused) Color.White else Color.Transparent,
                        CircleShape,
                    )
                    .onFocusChanged { gearFocused = it.isFocused }
                    .clickable(onClick = onOpenSettings)
                    .padding(10.dp),
            ) {
                SolarIcon(
                    name = "solar.settings",
                    size = 26.dp,
                    tint = if (gearFocused) Color.White else theme.textSecondary,
                )
            }
        }

        // After the 60 dp outer padding, the left column takes a fixed 420 dp. The right Box,
        // through weight(1f), takes all the remaining width.
        Row(
            modifier = Modifier.fillMaxSize().padding(60.dp),
            horizontalArrangement = Arrangement.spacedBy(48.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Left: title + mode chips (D-pad reachable)
            Column(
                modifier = Modifier.width(420.dp),
                verticalArrangement = Arrangement.spacedBy(20.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                Text(
                    "TorsaTix",
                    color = theme.textPrimary,
                    fontSize = 48.sp,
                    fontWeight = FontWeight.Bold,
                )
                Text(
                    text = tr(
                        if (manual) "手动输入 识别码与账号登录"
                        else "用已登录的 TorsaTix 手机版扫码,免账号密码登录本机。"
                    ),
                    color = theme.textSecondary,
                    fontSize = 18.sp,
                )
                Spacer(Modifier.height(8.dp))
                Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
                    // Selecting a chip only sets the flag. The mode change itself then triggers
                    // the focus loop and adds or removes the pairing effect.
                    ModeChip(tr("扫码登录"), selected = !manual, modifier = Modifier.focusRequester(firstFocus)) {
                        manual = false
                    }
                    ModeChip(tr("手动输入"), selected = manual) { manual = true }
                }
            }

            // Right: scan QR card OR manual form
            Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.Center) {
                if (manual) {
                    // The form reads platformCode and isWorking from state and writes back through
                    // the view model. Its onScanLogin callback returns to scan mode, which
                    // restarts pairing.
                    PlatformCodeView(
                        code = state.platformCode,
                        onCodeChange = viewModel::setPlatformCode,
                        isWorking = state.isWorking,
                        onSubmit = viewModel::submitCode,
                        onScanLogin = { manual = false },
                        onSettings = onOpenSettings,
                    )
                } else {
                    // TvScanContent receives only state. The view model drives every pairing
                    // transition, and this pane just reflects them.
                    TvScanContent(state = state)
                }
            }
        }
    }
}

/**
 * Maps the pairing status to visuals. Waiting shows the QR card and instructions, and Failed shows
 * a warning icon with a message. Any other status shows a spinner, whose label reads "正在生成二维码…"
 * only for Starting and "登录中…" for everything else.
 */
@Composable
private fun TvScanContent(state: UiState) {
    val theme = LocalBrandTheme.current
    Column(
        modifier = Modifier,
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        when (state.pairingStatus) {
            PairingStatus.Waiting -> {
                QrCard(payload = state.pairingQrPayload)
                Spacer(Modifier.height(22.dp))
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                    SolarIcon(name = "solar.routing", size = 22.dp, tint = theme.primary)
                    Text(tr("等待手机扫码…"), color = theme.primary, fontSize = 18.sp)
                }
                Spacer(Modifier.height(10.dp))
                Text(
                    tr("打开「我的 → 扫码登录设备」扫描此码"),
                    color = theme.textSecondary,
                    fontSize = 15.sp,
                    textAlign = TextAlign.Center,
                )
            }
            PairingStatus.Failed -> {
                SolarIcon(name = "solar.danger-triangle", size = 64.dp, tint = theme.danger)
                Spacer(Modifier.height(16.dp))
                // state.pairingMessage also goes through tr, and "配对失败" is used only when the
                // message is null.
                Text(tr(state.pairingMessage ?: "配对失败"), color = theme.textSecondary, fontSize = 16.sp, textAlign = TextAlign.Center)
            }
            else -> {
                CircularProgressIndicator(color = theme.primary)
                Spacer(Modifier.height(16.dp))
                Text(
                    tr(if (state.pairingStatus == PairingStatus.Starting) "正在生成二维码…" else "登录中…"),
                    color = theme.textSecondary, fontSize = 16.sp,
                )
            }
        }
    }
}

/**
 * A fixed 320 dp white rounded card. The QR drawn inside it is 272 dp, which leaves a 24 dp white
 * border on each side.
 */
@Composable
private fun QrCard(payload: String?) {
    Box(
        modifier = Modifier
            .size(320.dp)
            .clip(RoundedCornerShape(24.dp))
            .background(Color.White),
        contentAlignment = Alignment.Center,
    ) {
        // A null payload, for example while Waiting before a payload arrives, shows a faded QR
        // icon instead of an empty card.
        if (payload != null) {
            QrImage(payload = payload, qrSize = 272.dp, modifier = Modifier.size(272.dp))
        } else {
            SolarIcon(name = "solar.qr-code", size = 110.dp, tint = Color.Black.copy(alpha = 0.3f))
        }
    }
}

/**
 * Selection and focus are styled separately. Selection sets the fill and text colour, primary with
 * white text or surface with secondary text. Focus adds a 1.1x scale and a 3 dp white border, so a
 * selected chip can also show focus.
 */
@Composable
private fun ModeChip(label: String, selected: Boolean, modifier: Modifier = Modifier, onClick: () -> Unit) {
    val theme = LocalBrandTheme.current
    // Focus is tracked per chip instance, because each ModeChip call remembers its own flag.
    var focused by remember { mutableStateOf(false) }
    val bg = if (selected) theme.primary else theme.surface
    val fg = if (selected) Color.White else theme.textSecondary
    Box(
        modifier = modifier
            .scale(if (focused) 1.1f else 1f)
            .clip(RoundedCornerShape(12.dp))
            .background(bg)
            .border(if (focused) 3.dp else 0.dp, if (focused) Color.White else Color.Transparent, RoundedCornerShape(12.dp))
            .onFocusChanged { focused = it.isFocused }
            .clickable(onClick = onClick)
            .padding(horizontal = 20.dp, vertical = 12.dp),
        contentAlignment = Alignment.Center,
    ) {
        // The label is semi-bold only when selected, which marks the active mode even when the
        // chip has no focus.
        Text(label, color = fg, fontSize = 16.sp, fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal)
    }
}
