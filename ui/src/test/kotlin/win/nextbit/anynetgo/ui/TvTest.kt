/*
 * Drives the root composable in TV mode against a real AppViewModel that talks to an in-process
 * panel stub and the stub core binary, covering site-code sign-in, the settings panel opened by
 * the gear, the custom-rules page and the region prompt. Each test runs through tvTest, which can
 * first sign in by calling the view model directly and waiting on its phase, and only then sets
 * the content. Each test instance starts its own panel and ends by signing out and stopping it.
 * waitText and gone poll the semantics tree until a label appears or disappears.
 */
package win.nextbit.anynetgo.ui

import androidx.compose.ui.input.key.Key
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isFocused
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performKeyInput
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.pressKey
import androidx.compose.ui.test.runComposeUiTest
import java.io.File
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import win.nextbit.anynetgo.shared.presentation.AppLanguage
import win.nextbit.anynetgo.shared.presentation.AppPhase
import win.nextbit.anynetgo.shared.presentation.AppViewModel
import win.nextbit.anynetgo.shared.tunnel.TunnelController
import win.nextbit.anynetgo.stubs.panel.PanelServer

@OptIn(ExperimentalTestApi::class)
class TvTest {
    /**
     * JUnit injects this only after construction, which is why vm below is lazy.
     */
    @TempDir lateinit var dir: File
    /**
     * Port 0 lets the server take a free port, and its log lines are dropped; it starts as soon as
     * the test instance is built.
     */
    private val panel = PanelServer(0, log = {}).apply { start() }
    /**
     * The language is fixed so that the Chinese labels the tests look up always match.
     */
    private val vm by lazy { AppViewModel(panel.baseUrl, dir, TunnelController(File("../stubs/sing-box").absolutePath, dir)).apply { setLanguage(AppLanguage("zh-Hans")) } }

    @AfterEach
    fun stop() { vm.signOut(); panel.stop() }

    private fun tvTest(signedIn: Boolean, block: ComposeUiTest.() -> Unit) = runComposeUiTest {
        if (signedIn) {
            // submitCode and login finish asynchronously, so each step waits on the phase before
            // the next starts.
            vm.setPlatformCode("demo"); vm.submitCode(); waitUntil("login", 10_000) { vm.state.value.phase == AppPhase.Login }
            vm.setUsername("demo@example.com"); vm.setPassword("demo1234"); vm.login()
            waitUntil("dashboard", 10_000) { vm.state.value.phase == AppPhase.Dashboard }
        }
        // The content is set after sign-in, so the first frame already shows the dashboard.
        setContent { TorsaTixRoot(vm, vm::toggleConnect, vm::forceConnect, isTv = true) }
        block()
    }

    private fun ComposeUiTest.waitText(text: String) = waitUntil(text, 10_000) { onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }
    private fun ComposeUiTest.gone(text: String) = waitUntil("$text gone", 5_000) { onAllNodesWithText(text).fetchSemanticsNodes().isEmpty() }

    @Test
    fun `TV sign-in by site code, then account and password, and the gear opens the TV panel`() = tvTest(signedIn = false) {
        waitText("等待手机扫码…") // the pairing QR shows at once, with no site code
        // The gear is the screen's only clickable without text.
        onNode(hasClickAction() and !hasText("", substring = true)).performClick()
        waitText("自定义规则")
        // Escape sent to any node inside the panel should close it, which gone then checks.
        onNodeWithText("分流地区").performKeyInput { pressKey(Key.Escape) }
        gone("自定义规则")
        onNodeWithText("手动输入").performClick()
        onNode(hasSetTextAction()).performTextInput("demo")
        onNodeWithText("下一步").performClick()
        waitText("用户名 / 邮箱")
        // The two fields come in layout order: index 0 takes the account and index 1 the password.
        onAllNodes(hasSetTextAction())[0].performTextInput("demo@example.com")
        onAllNodes(hasSetTextAction())[1].performTextInput("demo1234")
        onNodeWithText("登录").performClick()
        waitUntil("dashboard", 10_000) { vm.state.value.phase == AppPhase.Dashboard }
    }

    @Test
    fun `account tab opens the TV panel, whose rules page adds, moves and deletes rules, and Escape leaves page by page`() = tvTest(signedIn = true) {
        waitText("我的"); onNodeWithText("我的").performClick()
        // A semantic click: scrolled into view, the row would sit under the floating tab bar.
        waitText("应用设置"); onNodeWithText("应用设置").performSemanticsAction(SemanticsActions.OnClick)
        waitText("自定义规则"); onNodeWithText("自定义规则").performClick()
        // Rules that already exist are kept, so the checks do not depend on what the stub seeds.
        val before = vm.state.value.customRules.map { it.value }
        for (value in listOf("a.example", "b.example")) {
            waitText("添加规则"); onNodeWithText("添加规则").performClick()
            waitText("匹配内容") // the editor's only field; "保存" shows once it holds a value
            onNode(hasSetTextAction()).performTextInput(value)
            onNodeWithText("保存").performClick()
            waitText(value)
        }
        assertEquals(before + listOf("a.example", "b.example"), vm.state.value.customRules.map { it.value })
        // before.size indexes the first added row; for example, with 2 existing rules, index 2 is
        // "a.example", and moving it down puts "b.example" first.
        onAllNodesWithText("下移")[before.size].performClick()
        waitUntil("moved", 5_000) { vm.state.value.customRules.map { it.value } == before + listOf("b.example", "a.example") }
        // After the move, the same index holds "b.example", so that row is the one deleted.
        onAllNodesWithText("删除")[before.size].performClick()
        gone("b.example")
        assertEquals(before + "a.example", vm.state.value.customRules.map { it.value })
        // Escape goes up to Root, where the card that opened the page has the focus again, then closes the panel.
        onNodeWithText("添加规则").performKeyInput { pressKey(Key.Escape) }
        waitUntil("card focused", 5_000) { onAllNodes(hasText("自定义规则") and isFocused()).fetchSemanticsNodes().isNotEmpty() }
        onNodeWithText("自定义规则").performKeyInput { pressKey(Key.Escape) }
        gone("分流地区")
    }

    @Test
    fun `region prompt's change region opens the panel on the Region page`() = tvTest(signedIn = true) {
        waitUntil("nodes", 10_000) { vm.state.value.nodesLoaded }
        // The prompt's "更换地区" button is expected only after connecting with this region once nodes
        // have loaded.
        vm.setRegion("jp"); vm.toggleConnect()
        waitText("更换地区"); onNodeWithText("更换地区").performClick()
        waitText("所选地区的网站与 IP 直连，其余流量按规则走代理。")
        // Escape from the Region page should return to the panel root, where the "自定义规则" card
        // shows again.
        onNodeWithText("分流地区").performKeyInput { pressKey(Key.Escape) }
        waitText("自定义规则")
    }
}
