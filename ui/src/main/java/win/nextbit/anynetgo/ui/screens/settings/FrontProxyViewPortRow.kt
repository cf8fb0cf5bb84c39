/*
 * Shows the port input row; each edit is cleaned before it reaches portState, and onClearTest is
 * called after it.
 */
package win.nextbit.anynetgo.ui.screens.settings

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.input.KeyboardType

@Composable
internal fun PortRow(portState: MutableState<String>, onClearTest: () -> Unit) {
    // Pasting "80a80123" stores "80801": the filter yields "8080123", and take keeps the first
    // five.
    FieldRow(
        title = "\u7aef\u53e3",
        value = portState.value,
        placeholder = "1080",
        keyboardType = KeyboardType.Number,
        onValueChange = {
            // Keep digits only, at most five of them
            portState.value = it.filter(Char::isDigit).take(5)
            onClearTest()
        },
    )
}
