package win.nextbit.anynetgo.ui

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.runDesktopComposeUiTest
import java.io.File
import java.nio.file.Files
import java.util.Collections
import java.util.Locale
import win.nextbit.anynetgo.shared.model.TunnelStatus
import win.nextbit.anynetgo.shared.presentation.AppLanguage
import win.nextbit.anynetgo.shared.presentation.AppPhase
import win.nextbit.anynetgo.shared.presentation.AppViewModel
import win.nextbit.anynetgo.shared.presentation.UiState
import win.nextbit.anynetgo.shared.tunnel.TunnelController
import win.nextbit.anynetgo.stubs.panel.PanelServer

/** One UI test's world: the panel stand-in, its log, the core stand-in and the view model the root renders. */
@OptIn(ExperimentalTestApi::class)
class UiWorld(val test: ComposeUiTest, val panel: PanelServer, val log: List<String>, val tunnel: TunnelController, val vm: AppViewModel) {
    val state: UiState get() = vm.state.value

    fun until(ms: Long = 20_000, check: (UiState) -> Boolean) = test.waitUntil("state", ms) { check(state) }
    fun untilText(text: String, ms: Long = 20_000) =
        test.waitUntil(text, ms) { test.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    /**
     * Clicks the last node showing [text] (a dialog's button comes after the row that opened it), scrolled into
     * view; through its click action, as the floating tab bar may cover a row scrolled just into view.
     */
    fun click(text: String) {
        untilText(text)
        test.onAllNodesWithText(text).onLast().apply { runCatching { performScrollTo() } }.performSemanticsAction(SemanticsActions.OnClick)
    }

    /** Types into the empty field whose placeholder is [placeholder]. */
    fun type(placeholder: String, text: String) = test.onNode(hasSetTextAction() and hasText(placeholder)).performTextInput(text)

    /** The shown tappable nodes without any text (the icon buttons: their icons carry no description), in layout order. */
    fun iconButtons(): List<SemanticsNode> = test.onAllNodes(hasClickAction() and SemanticsMatcher("no text") {
        SemanticsProperties.Text !in it.config && SemanticsProperties.EditableText !in it.config
    }).fetchSemanticsNodes().filter { it.size.width > 0 }

    fun tap(node: SemanticsNode) = test.onNode(SemanticsMatcher("node ${node.id}") { it.id == node.id }).performClick()

    /** How many panel log lines contain [part]. */
    fun logged(part: String): Int = synchronized(log) { log.count { part in it } }

    /** The last e-mail code the panel mailed to [email] for [purpose]. */
    fun mailedCode(email: String, purpose: String): String {
        val re = Regex("mail to ${Regex.escape(email)}: code (\\d{6}) \\($purpose\\)")
        test.waitUntil("mail", 10_000) { synchronized(log) { log.any(re::containsMatchIn) } }
        return synchronized(log) { log.last(re::containsMatchIn) }.let { re.find(it)!!.groupValues[1] }
    }

    /** Site code `demo` up to the login screen. */
    fun siteCode() {
        until { it.phase == AppPhase.SiteCode }
        type("站点识别码", "demo"); click("下一步")
        until { it.phase == AppPhase.Login }
    }

    /** [email] / [password] from the site-code or login screen up to the dashboard with its nodes loaded. */
    fun signIn(email: String = "demo@example.com", password: String = "demo1234") {
        if (state.phase != AppPhase.Login) siteCode()
        if (state.username != email) type("用户名 / 邮箱", email)
        type("密码", password); click("登录")
        until { it.phase == AppPhase.Dashboard && it.nodesLoaded }
    }
}

/**
 * Runs [block] against the real view model over the panel stand-in, wired as the desktop entry point does, in a
 * window of the entry point's phone size (420 × 860; a smaller window also renders the animation frames faster).
 */
@OptIn(ExperimentalTestApi::class)
fun uiTest(block: UiWorld.() -> Unit) = runDesktopComposeUiTest(420, 860) {
    val locale = Locale.getDefault()
    Locale.setDefault(Locale.SIMPLIFIED_CHINESE) // the detected home region is then "cn" on every machine
    val dir = Files.createTempDirectory("ui-test").toFile()
    val log = Collections.synchronizedList(mutableListOf<String>())
    val panel = PanelServer(0, log = { log += it }).apply { start() }
    val tunnel = TunnelController(File("../stubs/sing-box").absolutePath, dir)
    val vm = AppViewModel(panel.baseUrl, dir, tunnel)
    try {
        vm.setLanguage(AppLanguage("zh-Hans"))
        setContent { TorsaTixRoot(vm, onToggleConnect = vm::toggleConnect, onForceConnect = vm::forceConnect) }
        UiWorld(this, panel, log, tunnel, vm).block()
    } finally {
        if (vm.state.value.tunnel != TunnelStatus.Off) vm.toggleConnect()
        waitUntil("core stopped", 20_000) { vm.state.value.tunnel == TunnelStatus.Off && !tunnel.isRunning }
        panel.stop()
        dir.deleteRecursively()
        Locale.setDefault(locale)
    }
}
