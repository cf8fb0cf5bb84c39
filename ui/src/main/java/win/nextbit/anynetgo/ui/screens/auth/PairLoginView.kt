/*
 * Renders the QR pairing screen from a UiState snapshot, reading only phase, pairingStatus,
 * pairingQrPayload and pairingMessage, while pairing itself is driven through the onStart,
 * onCancel and onBack callbacks. The start and cancel calls are tied to the composable's lifetime
 * rather than to buttons. The centre column picks one of three layouts by pairing status. Only the
 * Waiting branch passes the payload to the private QrCard helper.
 */
package win.nextbit.anynetgo.ui.screens.auth

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import win.nextbit.anynetgo.shared.presentation.AppPhase
import win.nextbit.anynetgo.shared.presentation.PairingStatus
import win.nextbit.anynetgo.shared.presentation.UiState
import win.nextbit.anynetgo.ui.components.QrImage
import win.nextbit.anynetgo.ui.i18n.tr
import win.nextbit.anynetgo.ui.theme.LocalBrandTheme
import win.nextbit.anynetgo.ui.theme.SolarIcon

/**
 * 配对登录页(扫码登录) —— 显示二维码,供另一台已登录设备扫描后登录本机。
 *
 * - 进入页面时调用 [onStart],离开页面时调用 [onCancel]。
 * - 左上角「取消」按钮调用 [onBack]。
 * - phase 切到 Dashboard 时,LaunchedEffect 自动调用 [onBack]。
 */
@Composable
fun PairLoginView(
    state: UiState,
    onStart: () -> Unit,
    onCancel: () -> Unit,
    onBack: () -> Unit,
) {
    val theme = LocalBrandTheme.current

    // Keyed on Unit, so onStart runs once per entry into composition, not on each recomposition.
    // onDispose runs on any exit, including one caused by onBack after a successful login, so
    // onCancel must tolerate being called then too.
    DisposableEffect(Unit) {
        onStart()
        onDispose { onCancel() }
    }
    // Re-runs only when phase changes, so onBack is called once per transition into Dashboard
    // rather than on every recomposition while already there.
    LaunchedEffect(state.phase) {
        if (state.phase == AppPhase.Dashboard) onBack()
    }

    Box(
        Modifier.fillMaxSize().background(theme.background),
        contentAlignment = Alignment.TopStart,
    ) {
        Row(
            Modifier.fillMaxWidth().padding(start = 8.dp, top = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
        ) {
            TextButton(onClick = onBack) {
                Text(tr("取消"), color = theme.primary, fontSize = 16.sp)
            }
            // The two equal-weight spacers split the leftover width evenly around the title. The
            // fixed 64dp spacer at the end offsets the cancel button so the title sits near the
            // centre.
            Spacer(Modifier.weight(1f))
            Text(
                tr("扫码登录"),
                color = theme.textPrimary, fontSize = 17.sp, fontWeight = FontWeight.SemiBold,
            )
            Spacer(Modifier.weight(1f))
            // 右侧占位
            Spacer(Modifier.size(64.dp))
        }

        Column(
            Modifier.fillMaxSize().padding(24.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Center,
        ) {
            // Waiting and Failed have their own layouts. Every other status falls into the spinner
            // branch.
            when (state.pairingStatus) {
                PairingStatus.Waiting -> {
                    // The payload may still be null while Waiting, in which case QrCard shows its
                    // placeholder instead of an empty card.
                    QrCard(state.pairingQrPayload)
                    Spacer(Modifier.height(22.dp))
                    Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
                        SolarIcon("solar.routing", size = 18.dp, tint = theme.primary)
                        Text(tr("等待对方扫码…"), color = theme.primary, fontSize = 15.sp)
                    }
                    Spacer(Modifier.height(8.dp))
                    Text(
                        tr("在另一台已登录 TorsaTix 的设备上,打开「我的 → 扫码登录设备」扫描此码,即可免账号密码登录本机。"),
                        color = theme.textSecondary, fontSize = 13.sp, textAlign = TextAlign.Center,
                        modifier = Modifier.padding(horizontal = 12.dp),
                    )
                }
                PairingStatus.Failed -> {
                    SolarIcon("solar.danger-triangle", size = 56.dp, tint = theme.danger)
                    Spacer(Modifier.height(14.dp))
                    // Falls back to the fixed failure text when pairingMessage is null.
                    Text(tr(state.pairingMessage ?: "配对失败"), color = theme.textSecondary, fontSize = 15.sp, textAlign = TextAlign.Center)
                    Spacer(Modifier.height(16.dp))
                    // Retry calls onStart again without calling onCancel first, while this view
                    // stays composed, so onStart must handle repeat calls.
                    TextButton(onClick = onStart) { Text(tr("重试"), color = theme.primary) }
                }
                else -> {
                    CircularProgressIndicator(color = theme.primary)
                    Spacer(Modifier.height(14.dp))
                    // Only Starting shows the QR-generating text; any other status reaching here
                    // shows the logging-in text.
                    Text(
                        tr(if (state.pairingStatus == PairingStatus.Starting) "正在生成二维码…" else "登录中…"),
                        color = theme.textSecondary, fontSize = 15.sp,
                    )
                }
            }
        }
    }
}

/** 二维码卡片: 240dp 白底圆角卡;无 payload 时显示占位图标。 */
@Composable
private fun QrCard(payload: String?) {
    Box(
        Modifier.size(240.dp).clip(RoundedCornerShape(20.dp)).background(Color.White),
        contentAlignment = Alignment.Center,
    ) {
        // A 204dp code inside the 240dp card leaves an 18dp white margin per side. Because let
        // returns Unit for any non-null payload, the elvis fallback icon appears only when payload
        // is null.
        payload?.let { QrImage(it, 204.dp, Modifier.size(204.dp)) }
            ?: SolarIcon("solar.qr-code", size = 80.dp, tint = Color.Black.copy(alpha = 0.3f))
    }
}
