/*
 * Renders the TV account login screen: a branding column and a form column over a starry
 * background. Field text and the working flag come from UiState, and every edit or press goes back
 * through an AppViewModel method, so the screen keeps no form data of its own. Each private
 * composable tracks its own focus flag to draw borders, rings and scaling, because D-pad focus is
 * the only pointer on TV. Initial focus is pushed onto the login button once the screen enters
 * composition.
 */
package win.nextbit.anynetgo.ui.screens.auth

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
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
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.CircularProgressIndicator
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
import androidx.compose.ui.draw.scale
import androidx.compose.ui.focus.FocusDirection
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import torsatix.ui.generated.resources.Res
import torsatix.ui.generated.resources.logo
import kotlinx.coroutines.delay
import org.jetbrains.compose.resources.painterResource
import win.nextbit.anynetgo.shared.presentation.AppViewModel
import win.nextbit.anynetgo.shared.presentation.UiState
import win.nextbit.anynetgo.ui.components.StarryBackground
import win.nextbit.anynetgo.ui.i18n.localizedSiteName
import win.nextbit.anynetgo.ui.i18n.tr
import win.nextbit.anynetgo.ui.theme.LocalBrandTheme
import win.nextbit.anynetgo.ui.theme.SolarIcon
import win.nextbit.anynetgo.ui.util.rememberLogoPainter

// Local palette for the TV login screen.
private val TvWhite = Color.White
/**
 * Secondary text and icon tint at 62% white, dimmer than the primary white text.
 */
private val TvSecondary = Color.White.copy(alpha = 0.62f)
/**
 * Card fills are translucent white over the black background, so 7% gives a faint panel and the
 * focused variant below at 15% reads as a visibly lighter one.
 */
private val TvCard = Color.White.copy(alpha = 0.07f)
private val TvCardFocused = Color.White.copy(alpha = 0.15f)

/**
 * TV shared account login: a two-column layout (branding left, form right). The initial focus lands
 * on the "Log in" button via a readiness loop that retries requestFocus until it succeeds.
 */
@Composable
fun TvAccountLoginView(state: UiState, viewModel: AppViewModel) {
    val brand = LocalBrandTheme.current
    val primaryFocus = remember { FocusRequester() }
    // Up to 20 tries, with a 100 ms wait after each failed one, so it gives up quietly after about
    // 2 seconds. The requester throws until the button carrying it is attached, which runCatching
    // absorbs. Here success only means the call did not throw.
    LaunchedEffect(Unit) { repeat(20) { if (runCatching { primaryFocus.requestFocus() }.isSuccess) return@LaunchedEffect; delay(100) } }
    Box(Modifier.fillMaxSize().background(Color.Black)) {
        StarryBackground()
        Row(
            Modifier.fillMaxSize().padding(horizontal = 60.dp, vertical = 40.dp),
            horizontalArrangement = Arrangement.spacedBy(56.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Left: brand (logo + site), fixed width.
            Column(Modifier.width(360.dp), verticalArrangement = Arrangement.spacedBy(14.dp)) {
                // Falls back to the bundled logo resource whenever rememberLogoPainter yields null
                // for the supplied bytes.
                val logo = rememberLogoPainter(state.logoBytes) ?: painterResource(Res.drawable.logo)
                Image(logo, null, Modifier.size(72.dp).clip(RoundedCornerShape(16.dp)), contentScale = ContentScale.Crop)
                Text(localizedSiteName(state), color = TvWhite, fontSize = 34.sp, fontWeight = FontWeight.Bold, maxLines = 2)
                // A blank or whitespace-only subtitle adds no line, so the spacing below the name
                // does not leave an empty gap.
                if (state.subtitle.isNotBlank()) Text(state.subtitle, color = TvSecondary, fontSize = 16.sp, maxLines = 2)
            }
            // Right: the stacked form, with the Back / Register / Forgot actions below.
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(14.dp)) {
                // The value is read back from state on each recomposition, so typed text appears
                // only after setUsername updates the view model.
                TvField(state.username, viewModel::setUsername, tr("用户名 / 邮箱"), "solar.user")
                TvField(state.password, viewModel::setPassword, tr("密码"), "solar.lock-keyhole", secure = true)
                Spacer(Modifier.height(2.dp))
                // primaryFocus is attached here, which makes this button the target of the initial
                // focus loop above.
                TvPrimaryButton(
                    if (state.isWorking) tr("登录中…") else tr("登录"),
                    busy = state.isWorking,
                    modifier = Modifier.focusRequester(primaryFocus),
                ) { if (!state.isWorking) viewModel.login() }
                // Back / Register / Forgot share one row, each weighted to an equal share of the column.
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
                    // Each action only calls a view-model navigation method. Its weight splits the
                    // row into three equal widths regardless of label length.
                    TvTextAction(tr("返回"), "solar.alt-arrow-left", Modifier.weight(1f)) { viewModel.backToCode() }
                    TvTextAction(tr("注册账号"), "solar.user", Modifier.weight(1f)) { viewModel.goRegister() }
                    TvTextAction(tr("忘记密码"), "solar.info-circle", Modifier.weight(1f)) { viewModel.goForgot() }
                }
            }
        }
    }
}

/** Rounded input row: leading icon + basic text field; the IME opens only on D-pad center. */
@Composable
private fun TvField(
    value: String,
    onChange: (String) -> Unit,
    placeholder: String,
    icon: String,
    modifier: Modifier = Modifier,
    secure: Boolean = false,
) {
    val brand = LocalBrandTheme.current
    val focusManager = LocalFocusManager.current
    val keyboard = LocalSoftwareKeyboardController.current
    // Local focus flag that switches the border between 2 dp in the brand colour and 1 dp faint
    // white.
    var focused by remember { mutableStateOf(false) }
    Row(
        modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .background(TvCard)
            .border(if (focused) 2.dp else 1.dp, if (focused) brand.primary else Color.White.copy(alpha = 0.12f), RoundedCornerShape(14.dp))
            .padding(horizontal = 18.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        SolarIcon(icon, size = 20.dp, tint = TvSecondary)
        Spacer(Modifier.width(12.dp))
        BasicTextField(
            value = value,
            onValueChange = onChange,
            textStyle = TextStyle(color = TvWhite, fontSize = 16.sp),
            keyboardOptions = KeyboardOptions(keyboardType = if (secure) KeyboardType.Password else KeyboardType.Text),
            visualTransformation = if (secure) PasswordVisualTransformation() else VisualTransformation.None,
            singleLine = true,
            cursorBrush = SolidColor(brand.primary),
            decorationBox = { inner ->
                Box {
                    // The placeholder sits in the same Box beneath the inner field, so the cursor
                    // draws over it, and it vanishes as soon as value has any character.
                    if (value.isEmpty()) Text(placeholder, color = TvSecondary, fontSize = 16.sp)
                    inner()
                }
            },
            modifier = Modifier
                .fillMaxWidth()
                .padding(vertical = 16.dp)
                .onFocusChanged {
                    // Hiding on focus keeps the keyboard from popping up while the user merely
                    // moves through the form with the D-pad.
                    focused = it.isFocused
                    // Hide the IME on focus; D-pad center explicitly opens it below.
                    if (it.isFocused) keyboard?.hide()
                }
                .onPreviewKeyEvent {
                    // Key-up and other events return false so they are not consumed and reach the
                    // field's own handling.
                    if (it.type != KeyEventType.KeyDown) return@onPreviewKeyEvent false
                    when (it.key) {
                        // D-pad CENTER opens the keyboard; Enter is left to the field.
                        Key.DirectionCenter -> { keyboard?.show(); true }
                        // Up and Down are intercepted in the preview pass before the text field
                        // sees them. moveFocus returns whether focus moved, so at the top or
                        // bottom of the form the key is not consumed.
                        Key.DirectionUp -> focusManager.moveFocus(FocusDirection.Up)
                        Key.DirectionDown -> focusManager.moveFocus(FocusDirection.Down)
                        else -> false
                    }
                },
        )
    }
}

/** Full-width filled primary button, 17sp semibold; shows a spinner while working. */
@Composable
private fun TvPrimaryButton(label: String, busy: Boolean, modifier: Modifier = Modifier, onClick: () -> Unit) {
    val brand = LocalBrandTheme.current
    var focused by remember { mutableStateOf(false) }
    // The caller's modifier comes first, so a focusRequester it carries binds to the focus target
    // created by clickable further down. onFocusChanged also sits before clickable so it observes
    // that same target.
    Row(
        modifier
            .fillMaxWidth()
            .scale(if (focused) 1.02f else 1f)
            .clip(RoundedCornerShape(14.dp))
            .background(brand.primary)
            .border(if (focused) 2.dp else 0.dp, if (focused) Color.White else Color.Transparent, RoundedCornerShape(14.dp))
            .onFocusChanged { focused = it.isFocused }
            .clickable { onClick() }
            .padding(vertical = 16.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(10.dp, Alignment.CenterHorizontally),
    ) {
        // The spinner is added before the label, and the centred spacedBy keeps the pair centred
        // together while busy.
        if (busy) CircularProgressIndicator(modifier = Modifier.size(18.dp), color = Color.White, strokeWidth = 2.dp)
        Text(label, color = Color.White, fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
    }
}

/** Auxiliary text+icon action (返回 / 注册账号 / 忘记密码): a quiet label, focus shows a ring + lift, no wrap. */
@Composable
private fun TvTextAction(label: String, icon: String, modifier: Modifier = Modifier, onClick: () -> Unit) {
    val brand = LocalBrandTheme.current
    var focused by remember { mutableStateOf(false) }
    // Same modifier order as the primary button: the caller's weight first, then a 4% lift, a
    // brighter fill and a brand-coloured ring while focused.
    Row(
        modifier
            .scale(if (focused) 1.04f else 1f)
            .clip(RoundedCornerShape(12.dp))
            .background(if (focused) TvCardFocused else TvCard)
            .border(if (focused) 2.dp else 0.dp, if (focused) brand.primary else Color.Transparent, RoundedCornerShape(12.dp))
            .onFocusChanged { focused = it.isFocused }
            .clickable { onClick() }
            .padding(vertical = 11.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(7.dp, Alignment.CenterHorizontally),
    ) {
        // Icon size 16 dp and 14 sp text keep these actions quieter than the 17 sp primary button
        // above.
        SolarIcon(icon, size = 16.dp, tint = TvSecondary)
        // Keep a single action's label on one line.
        Text(label, color = TvWhite, fontSize = 14.sp, maxLines = 1)
    }
}
