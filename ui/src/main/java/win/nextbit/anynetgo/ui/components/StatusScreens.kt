/*
 * Full-screen locked and offline status pages built on one shared centered layout, colored from
 * LocalBrandTheme, with the title and message passed through tr. LockedScreen and OfflineScreen
 * each pick an icon, tint and title, then put their own StatusButton actions below the message.
 * StatusButton draws its own focus highlight from focus state and, when asked, keeps requesting
 * focus after its first composition so the screen starts with that button focused.
 */
package win.nextbit.anynetgo.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay
import win.nextbit.anynetgo.ui.i18n.tr
import win.nextbit.anynetgo.ui.theme.LocalBrandTheme
import win.nextbit.anynetgo.ui.theme.SolarIcon

/** Generic full-screen status (locked / offline), styled from LocalBrandTheme. */
@Composable
fun StatusScreen(
    icon: String,
    iconTint: Color,
    title: String,
    message: String,
    actions: @Composable ColumnScope.() -> Unit
) {
    val theme = LocalBrandTheme.current
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(theme.background)
            .padding(32.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // Title and message both go through tr here, so callers pass untranslated text, including
        // the reason.
        SolarIcon(name = icon, size = 56.dp, tint = iconTint)
        Text(
            text = tr(title),
            color = theme.textPrimary,
            fontSize = 20.sp,
            fontWeight = FontWeight.Bold,
            modifier = Modifier.padding(top = 18.dp)
        )
        Text(
            text = tr(message),
            color = theme.textSecondary,
            fontSize = 15.sp,
            textAlign = TextAlign.Center,
            modifier = Modifier.padding(top = 10.dp)
        )
        // Actions run in the Column's scope, so the buttons stack under the message and are
        // centered horizontally like the rest.
        actions()
    }
}

@Composable
fun LockedScreen(reason: String, onBack: () -> Unit) {
    val theme = LocalBrandTheme.current
    StatusScreen(
        icon = "solar.danger-triangle",
        iconTint = theme.danger,
        title = "无法使用",
        message = reason
    ) {
        // Back is the only action, and it is autofocused so it is selected as soon as the screen
        // shows.
        StatusButton(tr("返回"), primary = true, autoFocus = true, onClick = onBack)
    }
}

/**
 * Offline screen with a retry and a back action. The retry label changes once a retry has been
 * attempted, and the retry button is disabled while work is in progress.
 */
@Composable
fun OfflineScreen(
    reason: String,
    isWorking: Boolean,
    retryAttempt: Int,
    onRetry: () -> Unit,
    onBack: () -> Unit
) {
    val theme = LocalBrandTheme.current
    StatusScreen(
        icon = "solar.wi-fi-router",
        iconTint = theme.textSecondary,
        title = "网络连接失败",
        message = reason
    ) {
        // The label depends only on retryAttempt: 0 gives the first label and 1 or more gives the
        // other. Clicks are ignored while isWorking is true.
        StatusButton(
            text = if (retryAttempt > 0) tr("正在重试…") else tr("重试"),
            primary = true,
            enabled = !isWorking,
            autoFocus = true,
            onClick = onRetry
        )
        // The secondary button has no autofocus, so focus starts on retry.
        StatusButton(text = tr("换个站点"), primary = false, onClick = onBack)
    }
}

@Composable
private fun StatusButton(
    text: String,
    primary: Boolean,
    enabled: Boolean = true,
    autoFocus: Boolean = false,
    onClick: () -> Unit
) {
    val theme = LocalBrandTheme.current
    // Set only by onFocusChanged below; it drives the tinted background and the border.
    var focused by remember { mutableStateOf(false) }
    // Remembered so the focusRequester modifier and the focus effect use the same instance across
    // recompositions.
    val requester = remember { FocusRequester() }
    if (autoFocus) {
        // Requesting focus throws until the node is attached, so retry a few times.
        LaunchedEffect(Unit) {
            // At most 20 tries, 100 ms apart, which is about two seconds. After the last failure
            // the effect ends without focus and without an error.
            repeat(20) {
                if (runCatching { requester.requestFocus() }.isSuccess) return@LaunchedEffect
                delay(100)
            }
        }
    }
    val fg = if (primary) theme.primary else theme.textSecondary
    // Modifier order matters here. The top padding sits outside the clip, so the gap above is
    // never highlighted. The clip comes before the background so the tint is rounded. The last
    // padding sets the tappable size around the text.
    Box(
        modifier = Modifier
            .padding(top = if (primary) 20.dp else 6.dp)
            .focusRequester(requester)
            .clip(RoundedCornerShape(12.dp))
            .background(if (focused) fg.copy(alpha = 0.18f) else Color.Transparent)
            .border(if (focused) 2.dp else 0.dp, if (focused) fg else Color.Transparent, RoundedCornerShape(12.dp))
            .onFocusChanged { focused = it.hasFocus }
            .clickable(enabled = enabled, onClick = onClick)
            .padding(horizontal = 22.dp, vertical = 11.dp),
        contentAlignment = Alignment.Center
    ) {
        Text(
            text = text,
            color = if (enabled) fg else fg.copy(alpha = 0.5f),
            fontSize = 15.sp,
            fontWeight = FontWeight.Medium
        )
    }
}
