/*
 * Renders the site-code entry screen and turns a scanned site QR into a code. The code text,
 * working flag and retry counts come in from the caller, and every edit, submit, scan-login and
 * settings action goes back out through callbacks. The only state held here is whether the
 * full-screen scanner overlay is open. When the overlay's scanner returns a result,
 * extractSiteCode reduces it to a code, that code goes to onCodeChange, and the overlay closes.
 */
package win.nextbit.anynetgo.ui.screens.auth

import androidx.compose.foundation.background
import androidx.compose.foundation.border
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
import androidx.compose.foundation.shape.RoundedCornerShape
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
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import win.nextbit.anynetgo.ui.components.readableWidth
import win.nextbit.anynetgo.ui.components.AuthTopBar
import win.nextbit.anynetgo.ui.components.LogoReveal
import win.nextbit.anynetgo.ui.components.PrimaryButton
import win.nextbit.anynetgo.ui.components.QrScanner
import win.nextbit.anynetgo.ui.components.StarryBackground
import win.nextbit.anynetgo.ui.components.ThemedField
import win.nextbit.anynetgo.ui.i18n.tr
import win.nextbit.anynetgo.ui.theme.LocalBrandTheme
import win.nextbit.anynetgo.ui.theme.SolarIcon

/** The screen where you enter your provider's site code. Shows retry progress and offers signing in by scanning with another phone. */
@Composable
fun PlatformCodeView(
    code: String,
    onCodeChange: (String) -> Unit,
    isWorking: Boolean,
    retryAttempt: Int = 0,
    retryLimit: Int = 3,
    onSubmit: () -> Unit,
    onScanLogin: () -> Unit,
    onSettings: () -> Unit,
    deferKeyboard: Boolean = false,
    /** Shows the button that scans the site QR code to fill in the site code. */
    showScanButton: Boolean = true,
) {
    val theme = LocalBrandTheme.current
    // Local to this composable and kept across recompositions; the scan button opens it, and a
    // scan result or Cancel closes it.
    var showScanner by remember { mutableStateOf(false) }
    Box(Modifier.fillMaxSize().background(theme.background)) {
        StarryBackground()
        AuthTopBar(onSettings = onSettings)
        Column(Modifier.fillMaxHeight().then(readableWidth()).padding(24.dp), horizontalAlignment = Alignment.CenterHorizontally) {
            // This weight-1 spacer and the weight-2 spacer at the bottom split the leftover height
            // one third above and two thirds below, so the content sits above centre.
            Spacer(Modifier.weight(1f))
            Column(verticalArrangement = Arrangement.spacedBy(12.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                LogoReveal(size = 84.dp)
                Text("TorsaTix", color = theme.textPrimary, fontSize = 34.sp, fontWeight = FontWeight.Bold)
                Text(tr("输入识别码以开始"), color = theme.textSecondary, fontSize = 15.sp)
            }
            Spacer(Modifier.height(24.dp))
            // Site code field next to the site QR scan button.
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
                // Keyboard submit repeats the button's non-empty check and also refuses while
                // isWorking, so the keyboard cannot start another submit while one is in flight.
                ThemedField(code, onCodeChange, tr("站点识别码"), "solar.hashtag", Modifier.weight(1f), onImeAction = { if (code.isNotEmpty() && !isWorking) onSubmit() }, deferKeyboard = deferKeyboard)
                if (showScanButton) {
                    Box(
                        Modifier.size(52.dp).clip(RoundedCornerShape(12.dp)).background(theme.surface)
                            .border(1.dp, theme.separator, RoundedCornerShape(12.dp)).clickable { showScanner = true },
                        contentAlignment = Alignment.Center,
                    ) { SolarIcon("solar.scanner", size = 24.dp, tint = theme.primary) }
                }
            }
            // Hidden on the first attempt; for example, retryAttempt 2 with the default retryLimit
            // 3 passes 2 and 3 to tr.
            if (retryAttempt > 1) {
                Spacer(Modifier.height(12.dp))
                Text(tr("网络不稳定,正在重试 (%lld/%lld)", retryAttempt, retryLimit), color = theme.textSecondary, fontSize = 13.sp)
            }
            Spacer(Modifier.height(24.dp))
            PrimaryButton(text = tr("下一步"), enabled = code.isNotEmpty(), loading = isWorking, onClick = onSubmit)
            Spacer(Modifier.height(24.dp))
            // Sign in by scanning with another phone.
            Row(Modifier.clickable { onScanLogin() }, horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
                SolarIcon("solar.qr-code", size = 18.dp, tint = theme.primary)
                Text(tr("用另一台手机扫码登录"), color = theme.primary, fontSize = 15.sp)
            }
            Spacer(Modifier.weight(2f))
        }
        // Full-screen scanner for the site QR code (fills in the site code).
        if (showScanner && showScanButton) {
            // Both flags must be true, so if showScanButton turns false while the overlay is open,
            // the overlay disappears but showScanner stays true and the overlay returns if the
            // button comes back.
            Box(Modifier.fillMaxSize().background(Color.Black)) {
                // Each scan result goes through extractSiteCode and then replaces the field's text
                // through onCodeChange before the overlay closes.
                QrScanner({ result -> onCodeChange(extractSiteCode(result)); showScanner = false }, Modifier.fillMaxSize())
                // A border-only aiming frame drawn over the camera view; QrScanner is not given
                // its bounds.
                Box(Modifier.align(Alignment.Center).size(240.dp).border(2.dp, Color.White.copy(alpha = 0.9f), RoundedCornerShape(20.dp)))
                TextButton(onClick = { showScanner = false }, Modifier.align(Alignment.TopStart).padding(start = 8.dp, top = 12.dp)) { Text(tr("取消"), color = Color.White) }
                Text(tr("将站点二维码放入框内"), Modifier.align(Alignment.BottomCenter).padding(bottom = 72.dp), color = Color.White.copy(alpha = 0.85f), fontSize = 14.sp)
            }
        }
    }
}

/** Pull the site code out of a scanned site-code QR. The code is usually last in the
 *  URL (e.g. https://example.com/my_site/abc123 → abc123); falls back to the host,
 *  then to the whole string for a bare code. */
private fun extractSiteCode(raw: String): String {
    val s = raw.trim()
    val schemeEnd = s.indexOf("://")
    // No "://" (index -1) means a bare code, which is returned trimmed; an empty scheme, as in
    // "://x", also returns the whole string.
    if (schemeEnd <= 0) return s
    val afterScheme = s.substring(schemeEnd + 3)
    // Drop query/fragment, then take the last path segment.
    val path = afterScheme.substringBefore('?').substringBefore('#').trimEnd('/')
    val host = path.substringBefore('/')
    val code = path.substringAfterLast('/', host)
    return code.ifEmpty { host }.ifEmpty { s }
}
