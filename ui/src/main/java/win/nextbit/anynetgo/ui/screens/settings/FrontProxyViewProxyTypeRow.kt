/*
 * Binds typeState to a segmented choice over all ProxyType entries; a pick stores the entry and
 * then calls onClearTest.
 */
package win.nextbit.anynetgo.ui.screens.settings

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import win.nextbit.anynetgo.shared.config.SingBoxConfigParser

@Composable
internal fun ProxyTypeRow(
    typeState: MutableState<SingBoxConfigParser.FrontProxy.ProxyType>,
    onClearTest: () -> Unit,
) {
    // Segments appear in enum declaration order, and each is labeled by its entry's title.
    SegmentedRow(
        options = SingBoxConfigParser.FrontProxy.ProxyType.entries,
        selected = typeState.value,
        label = { it.title },
        onClick = {
            typeState.value = it
            onClearTest()
        },
    )
}
