package win.nextbit.anynetgo.ui.components

import androidx.compose.foundation.layout.Box
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.sp
import win.nextbit.anynetgo.ui.i18n.tr
import win.nextbit.anynetgo.ui.theme.LocalBrandTheme
import win.nextbit.anynetgo.ui.util.openExternalChecked

/**
 * A web page screen. The desktop build has no embedded web view, so, like [PluginWebView], the
 * page is handed to the system browser (once per [url]) and the screen says so.
 */
@Composable
fun WebViewScreen(url: String, modifier: Modifier = Modifier) {
    LaunchedEffect(url) { openExternalChecked(url) }
    Box(modifier, contentAlignment = Alignment.Center) {
        Text(tr("已在浏览器中打开"), color = LocalBrandTheme.current.textSecondary, fontSize = 15.sp)
    }
}
