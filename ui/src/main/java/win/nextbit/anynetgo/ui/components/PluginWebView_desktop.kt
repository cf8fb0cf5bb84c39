package win.nextbit.anynetgo.ui.components

import androidx.compose.foundation.layout.Box
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import win.nextbit.anynetgo.ui.i18n.tr

@Composable
fun PluginWebView(
    url: String,
    host: PluginWebHost,
    reloadKey: Int,
    onReady: () -> Unit,
    onFailed: () -> Unit,
    onCurrentUrl: (String) -> Unit,
    modifier: Modifier,
) {
    // The desktop build has no embedded web view; the page is handed to the external browser instead.
    LaunchedEffect(url, reloadKey) {
        // Reruns when url or reloadKey changes, so bumping reloadKey reopens the same page.
        onCurrentUrl(url)
        host.onOpenExternal(url)
        // Ready is reported right after the hand-off; the browser's outcome is never awaited.
        onReady()
    }
    Box(modifier = modifier, contentAlignment = Alignment.Center) {
        Text(tr("已在浏览器中打开"))
    }
}
