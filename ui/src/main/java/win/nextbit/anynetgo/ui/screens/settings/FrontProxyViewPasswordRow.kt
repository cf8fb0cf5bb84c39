/*
 * Connects a password state and a visibility flag to PasswordRow, which reads both and writes them
 * back.
 */
package win.nextbit.anynetgo.ui.screens.settings

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun PasswordFieldRow(
    passState: MutableState<String>,
    showPwState: MutableState<Boolean>,
) {
    // Arguments are positional, so they must stay in PasswordRow's parameter order.
    PasswordRow(
        passState.value,
        showPwState.value,
        { showPwState.value = !showPwState.value },
        { passState.value = it },
    )
}
