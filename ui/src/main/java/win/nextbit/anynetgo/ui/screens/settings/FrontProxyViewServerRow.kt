/*
 * Server address row that writes each edit to serverState unchanged and then calls onClearTest.
 */
package win.nextbit.anynetgo.ui.screens.settings

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.input.KeyboardType

@Composable
internal fun ServerRow(serverState: MutableState<String>, onClearTest: () -> Unit) {
    // Unlike the port row, input is not filtered; the Uri keyboard type is only a hint to the
    // on-screen keyboard.
    FieldRow(
        title = "\u4f3a\u670d\u5668",
        value = serverState.value,
        placeholder = "0.0.0.0",
        keyboardType = KeyboardType.Uri,
        onValueChange = {
            serverState.value = it
            onClearTest()
        },
    )
}
