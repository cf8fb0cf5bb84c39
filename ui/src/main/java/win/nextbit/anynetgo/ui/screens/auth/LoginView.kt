/*
 * Shows a stateless login screen: the caller owns the field values and the busy flag, and edits
 * and taps go back only through the callbacks. A scrolling column over a full-screen background
 * stacks the brand block, two input fields, the login button and the register and forgot-password
 * links. The top bar is drawn last in the same Box. The keyboard action and the button both lead
 * to onLogin, but only the keyboard path checks isWorking itself.
 */
package win.nextbit.anynetgo.ui.screens.auth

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
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import win.nextbit.anynetgo.ui.components.AuroraBackground
import win.nextbit.anynetgo.ui.components.AuthTopBar
import win.nextbit.anynetgo.ui.components.LogoReveal
import win.nextbit.anynetgo.ui.components.PrimaryButton
import win.nextbit.anynetgo.ui.components.ThemedField
import win.nextbit.anynetgo.ui.components.readableWidth
import win.nextbit.anynetgo.ui.i18n.tr
import win.nextbit.anynetgo.ui.theme.LocalBrandTheme

/**
 * Each keystroke goes out through onUsernameChange or onPasswordChange, and the field shows only
 * the new value the caller passes back in.
 */
@Composable
fun LoginView(
    username: String, onUsernameChange: (String) -> Unit,
    password: String, onPasswordChange: (String) -> Unit,
    siteName: String, subtitle: String, logoBytes: ByteArray?,
    isWorking: Boolean,
    onLogin: () -> Unit, onRegister: () -> Unit, onForgot: () -> Unit,
    onBack: () -> Unit, onSettings: () -> Unit,
) {
    // The brand theme is read from the composition and supplies every text colour used below.
    val t = LocalBrandTheme.current
    Box(Modifier.fillMaxSize()) {
        AuroraBackground()
        // Padding comes after verticalScroll, so it sits inside the scrolling content and scrolls
        // away with it; the top inset totals 24 + 32 = 56dp.
        Column(
            Modifier.fillMaxHeight().then(readableWidth()).verticalScroll(rememberScrollState())
                .padding(24.dp).padding(top = 32.dp),
            verticalArrangement = Arrangement.spacedBy(22.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // Brand block: logo, site name and optional subtitle.
            Column(verticalArrangement = Arrangement.spacedBy(12.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                // This adds 36dp above the logo on top of the column's 56dp top padding.
                Spacer(Modifier.height(36.dp))
                LogoReveal(size = 84.dp, logoBytes = logoBytes)
                Text(siteName, color = t.textPrimary, fontSize = 34.sp, fontWeight = FontWeight.Bold)
                // An empty subtitle is left out entirely, so no extra 12dp gap is added.
                if (subtitle.isNotEmpty()) Text(subtitle, color = t.textSecondary, fontSize = 15.sp, textAlign = TextAlign.Center)
            }

            Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(14.dp)) {
                // The lambda is rebuilt only when a captured value changes. It ignores the
                // keyboard action while busy or while a field is empty, so username "a" with
                // password "" does nothing.
                val submit = remember(username, password, isWorking, onLogin) { { if (username.isNotEmpty() && password.isNotEmpty() && !isWorking) onLogin() } }
                ThemedField(username, onUsernameChange, tr("用户名 / 邮箱"), "solar.user", keyboardType = KeyboardType.Email, onImeAction = submit)
                ThemedField(password, onPasswordChange, tr("密码"), "solar.lock-keyhole", isSecure = true, onImeAction = submit)
            }

            // The enabled test leaves out isWorking, which is passed to the button as loading
            // instead.
            PrimaryButton(tr("登录"), enabled = username.isNotEmpty() && password.isNotEmpty(), loading = isWorking, onClick = onLogin)

            // 注册 / 忘记密码 on one line, each on its own edge.
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
                Text(tr("注册账号"), Modifier.clickable(onClick = onRegister), color = t.primary, fontSize = 15.sp)
                Text(tr("忘记密码"), Modifier.clickable(onClick = onForgot), color = t.primary, fontSize = 15.sp)
            }
        }
        // Placed after the Column in the Box, the bar is drawn above the content and does not
        // scroll with it.
        AuthTopBar(onBack, onSettings)
    }
}
