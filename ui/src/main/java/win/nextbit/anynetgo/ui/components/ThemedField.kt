/*
 * A single-line text input styled from the brand theme, with a leading icon, a placeholder, a
 * border that reacts to focus and optional password masking, built for key-driven (D-pad)
 * navigation. A preview key handler on the outer row runs before the inner field sees a key: it
 * can open the soft keyboard, run the action callback, or move focus up or down. The row watches
 * focus on any of its children to redraw its border. In deferred mode the inner field hides the
 * keyboard when it gains focus.
 */
package win.nextbit.anynetgo.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusDirection
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import win.nextbit.anynetgo.ui.theme.LocalBrandTheme
import win.nextbit.anynetgo.ui.theme.SolarIcon

@Composable
fun ThemedField(
    value: String,
    onValueChange: (String) -> Unit,
    placeholder: String,
    icon: String,
    modifier: Modifier = Modifier,
    isSecure: Boolean = false,
    keyboardType: KeyboardType = KeyboardType.Text,
    onImeAction: (() -> Unit)? = null,
    /** When true the soft keyboard is suppressed until the user presses OK. */
    deferKeyboard: Boolean = false
) {
    val theme = LocalBrandTheme.current
    val focusManager = LocalFocusManager.current
    val keyboard = LocalSoftwareKeyboardController.current
    var isFocused by remember { mutableStateOf(false) }

    // Keyed on the callback, the flag and both controllers, so the handler is rebuilt when any of
    // them changes instead of calling a stale onImeAction.
    val imeBoundary = remember(onImeAction, deferKeyboard, focusManager, keyboard) {
        Modifier.onPreviewKeyEvent { event ->
            if (event.type != KeyEventType.KeyDown) return@onPreviewKeyEvent false
            when {
                // Checked first, so in deferred mode a center press always opens the keyboard.
                // Returning true stops the field from also getting the press.
                deferKeyboard && event.key == Key.DirectionCenter -> {
                    keyboard?.show()
                    true
                }
                // Enter is consumed here, before the text field receives it, and goes straight to
                // the callback.
                onImeAction != null && (event.key == Key.Enter || event.key == Key.NumPadEnter) -> {
                    onImeAction()
                    true
                }
                // moveFocus returns false when there is nothing to move to in that direction, so
                // the key then keeps propagating.
                event.key == Key.DirectionUp -> focusManager.moveFocus(FocusDirection.Up)
                event.key == Key.DirectionDown -> focusManager.moveFocus(FocusDirection.Down)
                else -> false
            }
        }
    }

    val baseModifier = modifier
        .fillMaxWidth()
        .then(imeBoundary)
        .clip(RoundedCornerShape(14.dp))
        .background(theme.surface)
        .onFocusChanged { isFocused = it.hasFocus }

    // For example, when focused the border is 2.dp in the primary color; otherwise it is 1.dp in
    // the separator color.
    val borderWidth = if (isFocused) 2.dp else 1.dp
    val borderColor = if (isFocused) theme.primary else theme.separator

    Row(
        baseModifier
            .border(borderWidth, borderColor, RoundedCornerShape(14.dp))
            .padding(horizontal = 16.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        SolarIcon(
            name = icon,
            size = 22.dp,
            tint = theme.textSecondary
        )
        Spacer(Modifier.width(12.dp))

        BasicTextField(
            value = value,
            onValueChange = onValueChange,
            modifier = Modifier
                .fillMaxWidth()
                .padding(vertical = 16.dp)
                .onFocusChanged {
                    // In deferred mode, focusing the field hides any keyboard that focus would
                    // raise. The keyboard then appears only through the center-key branch above.
                    if (deferKeyboard && it.isFocused) keyboard?.hide()
                },
            textStyle = TextStyle(color = theme.textPrimary, fontSize = 16.sp),
            keyboardOptions = KeyboardOptions(
                keyboardType = keyboardType,
                imeAction = if (onImeAction != null) ImeAction.Go else ImeAction.Default
            ),
            keyboardActions = if (onImeAction != null) {
                KeyboardActions(onDone = { onImeAction() }, onGo = { onImeAction() })
            } else {
                KeyboardActions.Default
            },
            singleLine = true,
            visualTransformation = if (isSecure) PasswordVisualTransformation() else VisualTransformation.None,
            cursorBrush = SolidColor(theme.primary),
            decorationBox = { inner ->
                Box {
                    // The Box stacks the placeholder under the inner text, and the placeholder is
                    // drawn only while the value is empty.
                    if (value.isEmpty()) {
                        Text(
                            placeholder,
                            color = theme.textSecondary,
                            fontSize = 16.sp
                        )
                    }
                    inner()
                }
            }
        )
    }
}
