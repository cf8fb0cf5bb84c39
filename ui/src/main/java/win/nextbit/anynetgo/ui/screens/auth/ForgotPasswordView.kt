/*
 * Renders the password-reset form from UiState's fg* fields, while the caller owns all state
 * through the change callbacks. Each keystroke goes out through onFgEmail, onFgEmailCode or
 * onFgPassword and comes back as new state. Submitting is allowed only when all three fields are
 * non-empty. The keyboard's done action also refuses to fire while state.isWorking is true. The
 * send-code button receives isSendingCode and codeSentTick so it can show progress and a cooldown.
 * AuthTopBar's back and the "switch site" link call different callbacks, onBack and onBackToCode.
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
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import win.nextbit.anynetgo.shared.presentation.UiState
import win.nextbit.anynetgo.ui.components.AuroraBackground
import win.nextbit.anynetgo.ui.components.AuthTopBar
import win.nextbit.anynetgo.ui.components.BrandHeader
import win.nextbit.anynetgo.ui.components.PrimaryButton
import win.nextbit.anynetgo.ui.components.SendCodeButton
import win.nextbit.anynetgo.ui.components.ThemedField
import win.nextbit.anynetgo.ui.components.readableWidth
import win.nextbit.anynetgo.ui.i18n.localizedSiteName
import win.nextbit.anynetgo.ui.i18n.tr
import win.nextbit.anynetgo.ui.theme.LocalBrandTheme

/** Password reset by e-mail code: e-mail, code (with resend cooldown), new password; back leads to login. */
@Composable
fun ForgotPasswordView(
    state: UiState,
    onFgEmail: (String) -> Unit,
    onFgEmailCode: (String) -> Unit,
    onFgPassword: (String) -> Unit,
    onSendCode: () -> Unit,
    onSubmit: () -> Unit,
    onBack: () -> Unit,
    onBackToCode: () -> Unit,
) {
    val theme = LocalBrandTheme.current
    // Only emptiness is checked here; the panel judges the code and the password.
    val canSubmit = state.fgEmail.isNotEmpty() && state.fgEmailCode.isNotEmpty() && state.fgPassword.isNotEmpty()

    Box(Modifier.fillMaxSize()) {
        AuroraBackground()

        // The padding comes after verticalScroll, so the 24.dp inset scrolls along with the
        // content instead of staying fixed.
        Column(
            modifier = Modifier.fillMaxHeight()
                .then(readableWidth()).verticalScroll(rememberScrollState())
                .padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(18.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // Together with the 24.dp padding, this puts the header 80.dp below the top of the
            // column, under the area where AuthTopBar is drawn.
            Spacer(Modifier.height(56.dp))

            BrandHeader(
                titleText = localizedSiteName(state),
                subtitleText = "重置密码",
                logoBytes = state.logoBytes,
            )

            Column(
                verticalArrangement = Arrangement.spacedBy(14.dp),
                horizontalAlignment = Alignment.Start,
                modifier = Modifier.fillMaxWidth(),
            ) {
                ThemedField(value = state.fgEmail, onValueChange = onFgEmail, placeholder = tr("邮箱"), icon = "solar.letter", keyboardType = KeyboardType.Email)
                // The code field takes weight 1f, so it gets whatever width the send button
                // leaves.
                Row(
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    ThemedField(
                        value = state.fgEmailCode,
                        onValueChange = onFgEmailCode,
                        placeholder = tr("邮箱验证码"),
                        icon = "solar.shield-check",
                        keyboardType = KeyboardType.Number,
                        modifier = Modifier.weight(1f),
                    )
                    // sentTick is passed as given; SendCodeButton uses it together with sending to
                    // drive its own resend state.
                    SendCodeButton(
                        sending = state.isSendingCode,
                        sentTick = state.codeSentTick,
                        onSend = onSendCode,
                    )
                }
                // Only this last field submits from the keyboard; the earlier fields have no IME
                // action set here.
                ThemedField(
                    value = state.fgPassword,
                    onValueChange = onFgPassword,
                    placeholder = tr("新密码"),
                    icon = "solar.lock-keyhole",
                    isSecure = true,
                    onImeAction = { if (canSubmit && !state.isWorking) onSubmit() },
                )
            }

            // The button checks only canSubmit for enabled. The running state reaches it solely as
            // loading, unlike the keyboard path above, which checks isWorking itself.
            PrimaryButton(
                text = tr("重置密码"),
                enabled = canSubmit,
                loading = state.isWorking,
                onClick = onSubmit,
            )

            // Leaves this site altogether, like the login screen's back.
            Text(
                tr("换个站点"),
                color = theme.textSecondary,
                fontSize = 14.sp,
                modifier = Modifier.clickable(onClick = onBackToCode).padding(8.dp),
            )
        }

        // Drawn last so it stays on top and does not scroll.
        AuthTopBar(onBack = onBack)
    }
}
