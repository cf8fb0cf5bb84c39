/*
 * Renders the registration form as a stateless composable. Every field value is read from the
 * shared UiState, and every edit or tap is reported back through a callback, so the caller owns
 * all state changes. The email, password, email-code and invite fields, the send-code button and
 * the submit button all hand their input to the caller's handlers. Whenever emailRegisteredPrompt
 * in the state is non-null, a dialog offers to go to login or to dismiss. The view only reads that
 * prompt, so the dialog stays open until the caller clears it.
 */
package win.nextbit.anynetgo.ui.screens.auth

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
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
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

@Composable
fun RegisterView(
    state: UiState,
    onRegEmail: (String) -> Unit,
    onRegPassword: (String) -> Unit,
    onRegEmailCode: (String) -> Unit,
    onRegInvite: (String) -> Unit,
    onSendCode: () -> Unit,
    onSubmit: () -> Unit,
    onBack: () -> Unit,
    onGoLogin: () -> Unit,
    onDismissPrompt: () -> Unit,
) {
    val canSubmit = state.regEmail.isNotEmpty() && state.regPassword.isNotEmpty() && state.regEmailCode.isNotEmpty()

    // The Box stacks its children in order: background first, then the scrolling form, then the
    // top bar and any dialog on top.
    Box(Modifier.fillMaxSize()) {
        AuroraBackground()

        // fillMaxHeight with verticalScroll lets the form scroll when the screen is too short.
        // Padding comes after verticalScroll, so it applies inside the scrolled content.
        Column(
            modifier = Modifier.fillMaxHeight()
                .then(readableWidth()).verticalScroll(rememberScrollState())
                .padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(18.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Spacer(Modifier.height(56.dp))

            BrandHeader(
                titleText = state.localizedSiteName(),
                subtitleText = "注册账号",
                logoBytes = state.logoBytes,
            )

            Column(
                verticalArrangement = Arrangement.spacedBy(14.dp),
                horizontalAlignment = Alignment.Start,
                modifier = Modifier.fillMaxWidth(),
            ) {
                ThemedField(value = state.regEmail, onValueChange = onRegEmail, placeholder = tr("邮箱"), icon = "solar.letter", keyboardType = KeyboardType.Email)
                ThemedField(value = state.regPassword, onValueChange = onRegPassword, placeholder = tr("设置密码"), icon = "solar.lock-keyhole", isSecure = true)
                Row(
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // weight(1f) gives the code field all the Row width that SendCodeButton leaves
                    // unused.
                    ThemedField(
                        value = state.regEmailCode,
                        onValueChange = onRegEmailCode,
                        placeholder = tr("邮箱验证码"),
                        icon = "solar.shield-check",
                        keyboardType = KeyboardType.Number,
                        modifier = Modifier.weight(1f),
                    )
                    // A press only calls onSendCode. How the button shows sending or a sent code
                    // is decided inside SendCodeButton from these two state values.
                    SendCodeButton(
                        sending = state.isSendingCode,
                        sentTick = state.codeSentTick,
                        onSend = onSendCode,
                    )
                }
                ThemedField(value = state.regInvite, onValueChange = onRegInvite, placeholder = tr("邀请码（选填）"), icon = "solar.gift")
            }

            // loading follows state.isWorking, while enabled depends only on canSubmit.
            PrimaryButton(
                text = tr("注册"),
                enabled = canSubmit,
                loading = state.isWorking,
                onClick = onSubmit,
            )
        }

        // It is placed outside the scrolling Column, so it does not scroll with the form.
        AuthTopBar(onBack = onBack)

        // Only the null check matters, since the prompt's value is never shown. A tap outside and
        // the cancel button both call onDismissPrompt, and confirm calls onGoLogin. None of them
        // clears the prompt here.
        if (state.emailRegisteredPrompt != null) {
            AlertDialog(
                onDismissRequest = onDismissPrompt,
                title = { Text(tr("邮箱已注册")) },
                text = { Text(tr("该邮箱已注册，是否前往登录？")) },
                confirmButton = {
                    TextButton(onClick = onGoLogin) { Text(tr("前往登录")) }
                },
                dismissButton = {
                    TextButton(onClick = onDismissPrompt) { Text(tr("取消")) }
                },
            )
        }
    }
}
