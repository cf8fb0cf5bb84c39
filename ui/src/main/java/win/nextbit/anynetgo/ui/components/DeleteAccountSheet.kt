/*
 * Two Compose bottom sheets handle account removal. The first shows who is signed in and offers a
 * danger row that hands off through onDeleteAccount. The second collects the current password and
 * passes it to a suspending onConfirm callback. In the second sheet, the local state working,
 * password and error drives everything: submit sets working, launches the callback, and either
 * leaves the sheet alone or shows the returned message. While working is true, every dismissal
 * route is blocked. Private helpers draw the identity card, the warning text, the masked password
 * field and the avatar with its image fallbacks.
 */
package win.nextbit.anynetgo.ui.components

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.SheetValue
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import torsatix.ui.generated.resources.Res
import torsatix.ui.generated.resources.logo
import kotlinx.coroutines.launch
import org.jetbrains.compose.resources.painterResource
import win.nextbit.anynetgo.ui.i18n.tr
import win.nextbit.anynetgo.ui.theme.LocalBrandTheme
import win.nextbit.anynetgo.ui.theme.SolarIcon
import win.nextbit.anynetgo.ui.util.rememberLogoPainter

/**
 * Holds no state of its own. Swiping away or tapping outside calls onDismiss directly. Tapping the
 * danger row only calls onDeleteAccount and does not hide the sheet, so the caller decides what to
 * show next.
 */
@Composable
fun AccountMenuSheet(
    email: String,
    siteName: String,
    avatarBytes: ByteArray?,
    logoBytes: ByteArray?,
    onDeleteAccount: () -> Unit,
    onDismiss: () -> Unit,
) {
    val t = LocalBrandTheme.current
    ModalBottomSheet(onDismissRequest = onDismiss, containerColor = t.surface) {
        Column(
            Modifier.fillMaxWidth().padding(bottom = 24.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                text = tr("账号信息"),
                color = t.textSecondary,
                fontSize = 12.sp,
                fontWeight = FontWeight.SemiBold,
                modifier = Modifier.padding(start = 20.dp, end = 20.dp, bottom = 10.dp),
            )
            Row(
                Modifier.fillMaxWidth().padding(horizontal = 20.dp).padding(bottom = 14.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // The menu passes both byte arrays, so a user avatar wins when it can be painted,
                // then the site logo, then the bundled logo.
                AccountAvatar(avatarBytes = avatarBytes, logoBytes = logoBytes, sizeDp = 40)
                Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
                    // A middle ellipsis keeps both the start and the end of a long email address
                    // visible on one line.
                    Text(
                        text = email,
                        color = t.textPrimary,
                        fontSize = 15.sp,
                        fontWeight = FontWeight.SemiBold,
                        maxLines = 1,
                        overflow = TextOverflow.MiddleEllipsis,
                    )
                    Text(siteName, color = t.textSecondary, fontSize = 12.sp, maxLines = 1)
                }
            }
            Box(Modifier.fillMaxWidth().height(1.dp).background(t.separator))
            // The clickable comes before the padding, so the touch target covers the whole padded
            // row rather than only the icon and label.
            Row(
                Modifier.fillMaxWidth()
                    .clickable(onClick = onDeleteAccount)
                    .padding(horizontal = 20.dp, vertical = 15.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                SolarIcon("solar.shield-cross", size = 22.dp, color = t.danger)
                Text(tr("注销账号"), color = t.danger, fontSize = 16.sp)
            }
        }
    }
}

/**
 * onConfirm returns null to mean nothing needs showing, or a message string that is run through tr
 * and displayed under the field. On null the sheet only leaves the working state and takes no
 * further action.
 */
@Composable
fun DeleteAccountSheet(
    email: String,
    siteName: String,
    logoBytes: ByteArray?,
    onConfirm: suspend (password: String) -> String?,
    onDismiss: () -> Unit,
) {
    val t = LocalBrandTheme.current
    val scope = rememberCoroutineScope()
    // One flag does several jobs: it blocks re-entry into submit, blocks hiding and dismissal,
    // disables the field and both buttons, and swaps the confirm label for a spinner.
    var working by remember { mutableStateOf(false) }
    // The sheet opens fully expanded, so the password field and confirm button are visible without
    // dragging. While a request is running it refuses to hide, so a swipe or outside tap springs back.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true, confirmValueChange = { it != SheetValue.Hidden || !working })
    var password by remember { mutableStateOf("") }
    var error by remember { mutableStateOf<String?>(null) }

    // working is set synchronously before the launch. So if the button and the keyboard Done
    // action both fire in the same frame, the second call sees true and returns, and only one
    // request starts.
    fun submit() {
        if (working || password.isEmpty()) return
        working = true
        // Clearing the old message first means a repeated failure with the same text still reads
        // as a fresh result once it returns.
        error = null
        scope.launch {
            val msg = onConfirm(password)
            // Runs after onConfirm resumes on the composition's scope, which re-enables the field,
            // the Cancel button and dismissal.
            working = false
            if (msg != null) {
                error = msg
                // Emptying the password disarms the confirm button until the user types again, so
                // a rejected password cannot be resent by tapping repeatedly.
                password = ""
            }
        }
    }

    // Used as onDismissRequest. Together with confirmValueChange it means neither a swipe nor an
    // outside tap closes the sheet mid-request.
    val dismiss = { if (!working) onDismiss() }

    ModalBottomSheet(
        onDismissRequest = dismiss,
        sheetState = sheetState,
        containerColor = t.background,
    ) {
        Column(
            Modifier.fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(20.dp)
                .padding(bottom = 24.dp),
            verticalArrangement = Arrangement.spacedBy(18.dp),
        ) {
            // Header: Cancel | 注销账号 | Cancel(占位,保持居中)。
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                // Cancel calls onDismiss directly. Its clickable is disabled while working, which
                // gives the same guard as dismiss, and the text is dimmed to show that.
                Text(
                    tr("取消"),
                    color = if (working) t.textSecondary.copy(alpha = 0.4f) else t.primary,
                    fontSize = 16.sp,
                    modifier = Modifier.clickable(enabled = !working, onClick = onDismiss),
                )
                Spacer(Modifier.weight(1f))
                Text(tr("注销账号"), color = t.textPrimary, fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
                Spacer(Modifier.weight(1f))
                Text(tr("取消"), color = Color.Transparent, fontSize = 16.sp)
            }

            IdentityCard(email = email, siteName = siteName, logoBytes = logoBytes)
            WarningBlock()

            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(tr("请输入当前密码以确认"), color = t.textSecondary, fontSize = 12.sp)
                // Any edit clears the error, so a stale message disappears as soon as the user
                // changes the input. Done on the keyboard goes through the same guarded submit.
                PasswordField(
                    value = password,
                    onChange = { password = it; error = null },
                    enabled = !working,
                    onDone = ::submit,
                )
                // The message returned by onConfirm is itself passed through tr, so callers can
                // return a translatable key string.
                error?.let { Text(text = tr(it), color = t.danger, fontSize = 12.sp) }
            }

            // Mirrors the guard in submit. With password "a" and working false, the button is
            // fully opaque and clickable. With an empty password, or while a request runs, it
            // drops to 0.4 alpha and ignores taps.
            val armed = password.isNotEmpty() && !working
            Box(
                Modifier.fillMaxWidth()
                    .clip(RoundedCornerShape(14.dp))
                    .background(t.danger.copy(alpha = if (armed) 1f else 0.4f))
                    .clickable(enabled = armed, onClick = ::submit)
                    .padding(vertical = 15.dp),
                contentAlignment = Alignment.Center,
            ) {
                // The spinner replaces the label inside the same padded box, so the button keeps
                // its height while the request runs.
                if (working) {
                    CircularProgressIndicator(
                        Modifier.size(20.dp),
                        color = Color.White,
                        strokeWidth = 2.dp,
                    )
                } else {
                    Text(tr("确认注销"), color = Color.White, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
                }
            }
        }
    }
}

/**
 * Passes a null avatar, so this card always shows the site logo or the bundled logo, never a user
 * picture.
 */
@Composable
private fun IdentityCard(email: String, siteName: String, logoBytes: ByteArray?) {
    val t = LocalBrandTheme.current
    Row(
        Modifier.fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .background(t.surface)
            .padding(14.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        AccountAvatar(avatarBytes = null, logoBytes = logoBytes, sizeDp = 44)
        Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Text(siteName, color = t.textSecondary, fontSize = 12.sp, maxLines = 1)
            Text(
                text = email,
                color = t.textPrimary,
                fontSize = 15.sp,
                fontWeight = FontWeight.SemiBold,
                maxLines = 1,
                overflow = TextOverflow.MiddleEllipsis,
            )
        }
    }
}

/**
 * Static text only. Top alignment keeps the icon level with the first line when the messages wrap.
 */
@Composable
private fun WarningBlock() {
    val t = LocalBrandTheme.current
    Row(
        Modifier.fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .background(t.danger.copy(alpha = 0.10f))
            .padding(14.dp),
        verticalAlignment = Alignment.Top,
        horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        SolarIcon("solar.danger-triangle", size = 20.dp, color = t.danger)
        Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Text(
                tr("注销后此账号立即失效,且无法恢复,你将无法再用它登录。"),
                color = t.textPrimary,
                fontSize = 14.sp,
            )
            Text(
                tr("当前连接会立即断开,App 返回登录页。"),
                color = t.textSecondary,
                fontSize = 14.sp,
            )
        }
    }
}

/**
 * The alpha modifier sits after the background and border in the chain. So when the field is
 * disabled, only the icon and text fade to half opacity, while the field's outline and fill stay
 * at full strength.
 */
@Composable
private fun PasswordField(
    value: String,
    onChange: (String) -> Unit,
    enabled: Boolean,
    onDone: () -> Unit,
) {
    val t = LocalBrandTheme.current
    Row(
        Modifier.fillMaxWidth().height(50.dp)
            .clip(RoundedCornerShape(12.dp))
            .background(t.surface)
            .border(1.dp, t.separator, RoundedCornerShape(12.dp))
            .padding(horizontal = 14.dp)
            .alpha(if (enabled) 1f else 0.5f),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        SolarIcon("solar.lock-keyhole", size = 18.dp, color = t.textSecondary)
        // Single-line input with masked characters and a password keyboard. The Done action
        // forwards to onDone, which is submit in this file.
        BasicTextField(
            value = value,
            onValueChange = onChange,
            modifier = Modifier.fillMaxWidth(),
            enabled = enabled,
            singleLine = true,
            textStyle = TextStyle(color = t.textPrimary, fontSize = 15.sp),
            visualTransformation = PasswordVisualTransformation(),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password, imeAction = ImeAction.Done),
            keyboardActions = KeyboardActions(onDone = { onDone() }),
            decorationBox = { inner ->
                if (value.isEmpty()) Text(tr("密码"), color = t.textSecondary, fontSize = 15.sp)
                inner()
            },
        )
    }
}

/**
 * Tries the avatar bytes, then the logo bytes, and falls back to the bundled logo resource
 * whenever rememberLogoPainter yields null.
 */
@Composable
private fun AccountAvatar(avatarBytes: ByteArray?, logoBytes: ByteArray?, sizeDp: Int) {
    val painter = rememberLogoPainter(avatarBytes)
        ?: rememberLogoPainter(logoBytes)
        ?: painterResource(Res.drawable.logo)
    Image(
        painter = painter,
        contentDescription = null,
        modifier = Modifier.size(sizeDp.dp)
            .clip(RoundedCornerShape((sizeDp / 3.5f).dp)),
        contentScale = ContentScale.Crop,
    )
}
