/*
 * Shows a full-screen black scan-to-login screen whose body depends on the pairing status in the
 * given UiState. While idle it shows a live QR scanner with a viewfinder overlay, while working a
 * centered spinner, and on success or any other status a result card. Scanned text goes straight
 * to onScanned, and the screen holds no pairing state of its own. The top bar is drawn after the
 * body in the same Box, so it sits above every state, and both result cards share ResultView,
 * which lays out through Centered.
 */
package win.nextbit.anynetgo.ui.screens.auth

import androidx.compose.foundation.background
import androidx.compose.foundation.border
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
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import win.nextbit.anynetgo.shared.presentation.PairingStatus
import win.nextbit.anynetgo.shared.presentation.UiState
import win.nextbit.anynetgo.ui.components.PrimaryButton
import win.nextbit.anynetgo.ui.components.QrScanner
import win.nextbit.anynetgo.ui.i18n.tr
import win.nextbit.anynetgo.ui.theme.LocalBrandTheme
import win.nextbit.anynetgo.ui.theme.SolarIcon

// 扫描另一台设备上显示的登录二维码；组合离开时 onReset 一次防残留，扫码窗口保持等待即可。

@Composable
fun ScanLoginView(
    state: UiState,
    onScanned: (String) -> Unit,
    onReset: () -> Unit,
    onBack: () -> Unit
) {
    // The theme is only read for the danger tint on the failure card.
    val theme = LocalBrandTheme.current

    // DisposableEffect：仅在 ScanLoginView 真正离开 composition 时调 onReset。
    // 键为常量 Unit，父 Composable 重组时不会重启该 effect。
    DisposableEffect(Unit) {
        // The key never changes, so this disposer keeps the onReset passed in the first
        // composition, even if a later recomposition passes a different lambda.
        onDispose { onReset() }
    }

    Box(Modifier.fillMaxSize().background(Color.Black)) {
        // ---- 主内容：根据 PairingStatus 切换不同状态 ----
        when (state.pairingStatus) {
            PairingStatus.Idle -> {
                // QrScanner is in the composition only while the status is Idle. It is dropped
                // when the status changes and composed afresh when the status returns to Idle.
                QrScanner(onScanned, Modifier.fillMaxSize())
                ScanOverlay()
            }
            // During Working no scanner is composed, so no further scans can reach onScanned until
            // the status is Idle again.
            PairingStatus.Working -> {
                Centered { CircularProgressIndicator(color = Color.White) }
            }
            // On success the button leaves the screen through onBack rather than resetting. The
            // message falls back to a fixed line when pairingMessage is null.
            PairingStatus.Success -> {
                ResultView(
                    icon = "solar.check-circle",
                    tint = Color(0xFF37B24D),
                    title = "已配对",
                    message = state.pairingMessage ?: "对方设备将自动登录。",
                    buttonText = "完成",
                    onButton = onBack
                )
            }
            else -> {
                // This branch covers every status except Idle, Working and Success. Its button
                // calls onReset, the same callback used on dispose, and the scanner only returns
                // once the caller sets the status back to Idle.
                ResultView(
                    icon = "solar.danger-triangle",
                    tint = theme.danger,
                    title = "无法配对",
                    message = state.pairingMessage ?: "请重试",
                    buttonText = "重新扫描",
                    onButton = onReset
                )
            }
        }

        // ---- 顶栏：返回按钮 + 标题（永远浮在最上层）----
        Row(
            Modifier.fillMaxWidth().padding(start = 8.dp, top = 12.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            TextButton(onClick = onBack) {
                SolarIcon("solar.alt-arrow-left")
                Spacer(Modifier.width(6.dp))
                Text(tr("返回"), color = Color.White)
            }
            // The two equal weights split the free space, so the title is centred only when the
            // back button is about as wide as the 64dp spacer.
            Spacer(Modifier.weight(1f))
            Text(
                tr("扫码登录设备"),
                color = Color.White,
                fontSize = 17.sp,
                fontWeight = FontWeight.SemiBold
            )
            Spacer(Modifier.weight(1f))
            // 占位平衡左侧返回按钮宽度
            Spacer(Modifier.size(64.dp))
        }
    }
}

// ---------------- 内部组件 ----------------

@Composable
private fun ScanOverlay() {
    // The overlay is stacked over the full-size scanner inside the same Box. Its column centres
    // the frame and hint, so the frame marks the middle of the camera view.
    Column(
        Modifier.fillMaxSize().padding(24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center
    ) {
        // 取景框：230dp 圆角描边矩形。
        Box(
            Modifier
                .size(230.dp)
                .border(3.dp, Color.White.copy(alpha = 0.9f), RoundedCornerShape(18.dp))
        )
        Spacer(Modifier.height(16.dp))
        Text(
            tr("将另一台设备上的登录二维码放入框内"),
            color = Color.White.copy(alpha = 0.9f),
            fontSize = 13.sp,
            textAlign = TextAlign.Center
        )
    }
}

@Composable
private fun ResultView(
    icon: String,
    tint: Color,
    title: String,
    message: String,
    buttonText: String,
    onButton: () -> Unit
) {
    Centered {
        SolarIcon(icon, size = 56.dp, tint = tint)
        Spacer(Modifier.height(14.dp))
        // The title and message both go through tr, including a pairingMessage that comes from
        // state.
        Text(tr(title), color = Color.White, fontSize = 20.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(8.dp))
        Text(
            tr(message),
            modifier = Modifier.padding(horizontal = 32.dp),
            color = Color.White.copy(alpha = 0.85f),
            fontSize = 15.sp,
            textAlign = TextAlign.Center
        )
        Spacer(Modifier.height(20.dp))
        // The 48dp horizontal padding keeps the button narrower than the 32dp-padded message above
        // it.
        Box(Modifier.padding(horizontal = 48.dp)) {
            PrimaryButton(tr(buttonText), onClick = onButton)
        }
    }
}

@Composable
private fun Centered(content: @Composable () -> Unit) {
    // Centered fills the whole Box, so its content sits in the middle of the screen, under the
    // floating top bar.
    Column(
        Modifier.fillMaxSize(),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center
    ) { content() }
}
