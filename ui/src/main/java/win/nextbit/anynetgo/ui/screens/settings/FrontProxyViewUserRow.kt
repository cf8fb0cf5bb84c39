/*
 * Username row that writes each edit straight into userState.
 */
package win.nextbit.anynetgo.ui.screens.settings

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.input.KeyboardType

@Composable
internal fun UserRow(userState: MutableState<String>) {
    // This row takes no onClearTest callback, so username edits trigger no clearing, unlike the
    // other rows.
    FieldRow(
        title = "\u7528\u6237\u540d",
        value = userState.value,
        placeholder = "\u53ef\u9009",
        keyboardType = KeyboardType.Text,
        onValueChange = { userState.value = it },
    )
}
