/*
 * Renders a settings row that, when tapped, builds a front proxy from the server, type, port, user
 * and pass field states and hands it to onTest. Whether the row responds and how its label is
 * coloured both follow from a non-blank server and no test in progress, and the latest test
 * outcome from the UI state is shown beside the label.
 */
package win.nextbit.anynetgo.ui.screens.settings

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import win.nextbit.anynetgo.shared.config.SingBoxConfigParser
import win.nextbit.anynetgo.shared.presentation.FrontProxyTest
import win.nextbit.anynetgo.shared.presentation.UiState
import win.nextbit.anynetgo.ui.i18n.tr
import win.nextbit.anynetgo.ui.theme.BrandTheme

/**
 * Implementing the composable function type lets an instance be passed wherever a composable
 * lambda is expected.
 */
internal class FrontProxyTestAction(
    private val state: UiState,
    private val onTest: (SingBoxConfigParser.FrontProxy) -> Unit,
    private val server: MutableState<String>,
    private val type: MutableState<SingBoxConfigParser.FrontProxy.ProxyType>,
    private val port: MutableState<String>,
    private val user: MutableState<String>,
    private val pass: MutableState<String>,
    private val theme: BrandTheme,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // Testing needs a server and is blocked while a test is already running.
        val canTest = server.value.isNotBlank() && state.frontProxyTest != FrontProxyTest.Testing
        // Keyed only on onTest, yet still current: the lambda holds the MutableState objects
        // rather than their values, so frontProxyCurrent reads the fields as they are at click
        // time.
        val onClick = remember(onTest) {
            { onTest(frontProxyCurrent(type, server, port, user, pass)) }
        }
        // Applying clickable before padding makes the padded area part of the touch target.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable(enabled = canTest, onClick = onClick)
                .heightIn(min = 47.dp)
                .padding(horizontal = 16.dp, vertical = 12.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The weight takes the free width, pushing the result to the row's end; the label dims
            // whenever canTest is false.
            Text(
                text = tr("测试连接"),
                modifier = Modifier.weight(1f),
                color = if (canTest) theme.primary else theme.textSecondary,
                fontSize = 16.sp,
                fontWeight = FontWeight.Medium,
            )
            // Redrawn with the test state on each recomposition.
            TestResult(state.frontProxyTest)
        }
    }
}
