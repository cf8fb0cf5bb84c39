package win.nextbit.anynetgo.ui

import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.application
import androidx.compose.ui.window.rememberWindowState
import java.io.File
import win.nextbit.anynetgo.shared.presentation.AppViewModel
import win.nextbit.anynetgo.shared.tunnel.TunnelController
import win.nextbit.anynetgo.ui.util.GraphicsBoost
import win.nextbit.anynetgo.ui.util.graphicsBoost

/**
 * Desktop entry point. System properties: `anynetgo.baseDir` (data folder, default `~/.anynetgo`),
 * `anynetgo.gateway` (gateway base URL), `anynetgo.core` (sing-box executable), `anynetgo.tv`
 * (`true` = TV layout).
 */
fun main() {
    val baseDir = File(System.getProperty("anynetgo.baseDir") ?: File(System.getProperty("user.home"), ".anynetgo").path)
    val gateway = System.getProperty("anynetgo.gateway") ?: "https://gateway.anynetgo.example"
    val core = System.getProperty("anynetgo.core") ?: "sing-box"
    val tv = System.getProperty("anynetgo.tv") == "true"
    baseDir.mkdirs()
    // The graphics choice (render.conf) takes effect here, before the window; a -Dskiko.renderApi given wins.
    if (System.getProperty("skiko.renderApi") == null) when (graphicsBoost?.current()) {
        GraphicsBoost.Low -> System.setProperty("skiko.renderApi", "SOFTWARE")
        GraphicsBoost.High -> System.setProperty("skiko.renderApi", if (System.getProperty("os.name").startsWith("Mac")) "METAL" else "DIRECT3D")
        else -> Unit
    }
    val viewModel = AppViewModel(gateway, baseDir, TunnelController(core, baseDir))

    application {
        val state by viewModel.state.collectAsState()
        Window(
            // The view model offers no plain disconnect: a running core ends with the program, whose
            // exit runs the tunnel controller's shutdown hook that destroys it.
            onCloseRequest = ::exitApplication,
            title = state.siteName.ifEmpty { "AnyNetGo" },
            state = rememberWindowState(size = if (tv) DpSize(1280.dp, 720.dp) else DpSize(420.dp, 860.dp)),
        ) {
            TorsaTixRoot(
                viewModel,
                onToggleConnect = viewModel::toggleConnect,
                onForceConnect = viewModel::forceConnect,
                isTv = tv,
                onExitToHome = null,
            )
        }
    }
}
