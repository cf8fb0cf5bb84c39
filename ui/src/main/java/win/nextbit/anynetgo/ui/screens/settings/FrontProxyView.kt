package win.nextbit.anynetgo.ui.screens.settings

import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import win.nextbit.anynetgo.shared.config.SingBoxConfigParser.FrontProxy
import win.nextbit.anynetgo.shared.presentation.FrontProxyTest
import win.nextbit.anynetgo.shared.presentation.UiState
import win.nextbit.anynetgo.ui.i18n.tr
import win.nextbit.anynetgo.ui.theme.LocalBrandTheme

/**
 * The chain proxy every node's traffic goes through first: type, server, port, user, password, a
 * connection test, and "保存". A blank server saves an inactive proxy, i.e. turns it off.
 */
@Composable
fun FrontProxyView(
    state: UiState,
    onSave: (FrontProxy) -> Unit,
    onTest: (FrontProxy) -> Unit,
    onClearTest: () -> Unit,
    onBack: () -> Unit,
) {
    val theme = LocalBrandTheme.current
    // Seeded once from the saved proxy, so edits survive recomposition until saved.
    val type = remember { mutableStateOf(state.frontProxy.type) }
    val server = remember { mutableStateOf(state.frontProxy.server) }
    val port = remember { mutableStateOf(state.frontProxy.port.toString()) }
    val user = remember { mutableStateOf(state.frontProxy.username) }
    val pass = remember { mutableStateOf(state.frontProxy.password) }
    val showPw = remember { mutableStateOf(false) }
    // A test result belongs to this visit's form; leaving drops it.
    DisposableEffect(Unit) { onDispose { onClearTest() } }

    SettingsScaffold("链式代理", onBack, onSave = { onSave(frontProxyCurrent(type, server, port, user, pass)); onBack() }) {
        SettingsSection(
            "落地代理",
            footer = "所有节点的流量先经过此代理再连往节点。服务器留空并保存即关闭链式代理。",
            items = buildList<@Composable () -> Unit> {
                add { ProxyTypeRow(type, onClearTest) }
                add { ServerRow(server, onClearTest) }
                add { PortRow(port, onClearTest) }
                add { UserRow(user) }
                add { PasswordFieldRow(pass, showPw) }
            },
        )
        SettingsSection(
            items = buildList<@Composable () -> Unit> {
                // The part is called through its own invoke: passed on as a composable function value it
                // fails at run time (the class lacks the composable function type's JVM method).
                add { FrontProxyTestAction(state, onTest, server, type, port, user, pass, theme)() }
            },
        )
    }
}

/** The proxy the form describes; a blank or unreadable port is the placeholder's 1080. */
internal fun frontProxyCurrent(
    type: MutableState<FrontProxy.ProxyType>,
    server: MutableState<String>,
    port: MutableState<String>,
    user: MutableState<String>,
    pass: MutableState<String>,
): FrontProxy = FrontProxy(
    type = type.value,
    server = server.value.trim(),
    port = port.value.toIntOrNull() ?: 1080,
    username = user.value,
    password = pass.value,
)

/** The end of the test row: a spinner while testing, then the latency or the failure message. */
@Composable
internal fun TestResult(test: FrontProxyTest?) {
    val t = LocalBrandTheme.current
    when (test) {
        null -> Unit
        FrontProxyTest.Testing -> CircularProgressIndicator(Modifier.size(18.dp), color = t.primary, strokeWidth = 2.dp)
        is FrontProxyTest.Success -> Text("${test.ms} ms", color = t.success, fontSize = 15.sp)
        is FrontProxyTest.Failure -> Text(
            tr(test.message), Modifier.widthIn(max = 220.dp),
            color = t.danger, fontSize = 13.sp, maxLines = 2, overflow = TextOverflow.Ellipsis,
        )
    }
}
