/*
 * Shows state.logLines as small monospaced text in a lazy list inside SettingsFrame, or a centred
 * placeholder when there are none. A LaunchedEffect keyed on the line count moves the list to the
 * last line whenever the count changes, so new output stays in view.
 */
package win.nextbit.anynetgo.ui.screens.settings

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import win.nextbit.anynetgo.shared.presentation.UiState
import win.nextbit.anynetgo.ui.i18n.tr
import win.nextbit.anynetgo.ui.theme.LocalBrandTheme

/** The core's running log, oldest first; it follows new lines at the bottom. Lines can be selected and copied. */
@Composable
fun LogView(state: UiState, onBack: () -> Unit) {
    val t = LocalBrandTheme.current
    val lines = state.logLines
    val list = rememberLazyListState()
    // Keyed on the count, not the contents, so replacing lines with the same number of lines does
    // not scroll. The empty check avoids scrollToItem(-1). Example: 120 lines scroll to index 119.
    LaunchedEffect(lines.size) { if (lines.isNotEmpty()) list.scrollToItem(lines.size - 1) }

    SettingsFrame("运行日志", onBack) {
        if (lines.isEmpty()) {
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                Text(tr("暂无日志"), color = t.textSecondary, fontSize = 14.sp)
            }
        } else {
            SelectionContainer {
                // Uses the remembered list state, so the effect above scrolls this list.
                LazyColumn(Modifier.fillMaxSize().padding(horizontal = 12.dp), state = list) {
                    items(lines.size) { i ->
                        Text(lines[i], Modifier.padding(vertical = 1.dp), color = t.textPrimary,
                            fontSize = 11.sp, lineHeight = 15.sp, fontFamily = FontFamily.Monospace)
                    }
                }
            }
        }
    }
}
