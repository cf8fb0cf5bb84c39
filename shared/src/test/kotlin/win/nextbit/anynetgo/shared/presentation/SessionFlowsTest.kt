/*
 * Drives an AppViewModel end to end against a local panel server: entering a site code, logging
 * in, registering, resetting the password, QR pairing, tickets, the update check, deleting the
 * account and the error paths. Every view model runs on its own coroutine scope and settings
 * folder under the temp dir, so building a second one on the same folder acts like an app restart.
 * Tests never sleep: they block in until on the state flow, and they read mailed verification
 * codes out of the server's log.
 */
package win.nextbit.anynetgo.shared.presentation

import java.io.File
import java.net.ServerSocket
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.job
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeoutOrNull
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import win.nextbit.anynetgo.shared.plugin.PluginPage
import win.nextbit.anynetgo.shared.tunnel.TunnelController
import win.nextbit.anynetgo.shared.update.UpdateState

class SessionFlowsTest {
    @TempDir lateinit var dir: File
    /**
     * Copy-on-write because the server may append from its own threads while the test is reading;
     * mailed searches it for codes.
     */
    private val log = CopyOnWriteArrayList<String>()
    /**
     * JUnit makes a new test instance per method, so each test gets a fresh server and log, and
     * the AfterEach hook stops them.
     */
    private val panel = win.nextbit.anynetgo.stubs.panel.PanelServer(0, log = { log += it }).apply { start() }

    /**
     * Keeps the scope of each view model so quit can join one of them and stop can cancel whatever
     * is left.
     */
    private val scopes = HashMap<AppViewModel, CoroutineScope>()

    @AfterEach fun stop() { scopes.values.forEach { it.cancel() }; panel.stop() }

    /**
     * The default folder "a" is shared by each plain vm() call, which lets a later VM load an
     * earlier one's settings; base is overridden only to point at a dead address.
     */
    private fun vm(sub: String = "a", base: String = panel.baseUrl): AppViewModel {
        // SupervisorJob keeps one failed child coroutine from cancelling the rest of the view
        // model's work.
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
        val folder = File(dir, sub)
        return AppViewModel(base, folder, TunnelController(File("../stubs/sing-box").absolutePath, folder), scope).also { scopes[it] = scope }
    }

    /** Ends [v] like a quit app, so a VM started next on its folder finds its settings complete. */
    private fun quit(v: AppViewModel) = runBlocking { scopes.getValue(v).coroutineContext.job.cancelAndJoin() }

    /**
     * Blocks until a state passes p, for up to 10 s; on timeout withTimeoutOrNull yields null,
     * which becomes an AssertionError showing the last state.
     */
    private fun AppViewModel.until(p: (UiState) -> Boolean): UiState =
        runBlocking { withTimeoutOrNull(10_000) { state.first(p) } } ?: throw AssertionError("timed out in ${state.value}")

    /**
     * The toast is dismissed once matched, so a later wait for the same text can't pass on the old
     * toast.
     */
    private fun AppViewModel.toast(text: String) = until { it.toast == text && !it.isWorking }.also { dismissToast() }

    /**
     * Takes the 6 characters after "code " in the newest matching log line, e.g. "mail to a@b code
     * 123456" gives "123456"; List.last throws if no mail was logged.
     */
    private fun mailed(email: String) = log.last { it.startsWith("mail to $email") }.substringAfter("code ").take(6)

    private fun AppViewModel.site(code: String = "demo") = apply {
        until { it.phase == AppPhase.SiteCode }; setPlatformCode(code); submitCode(); until { it.phase == AppPhase.Login }
    }

    private fun AppViewModel.signIn(user: String = "demo@example.com", pw: String = "demo1234") = apply {
        until { it.phase == AppPhase.Login }; setUsername(user); setPassword(pw); login()
        until { it.phase == AppPhase.Dashboard && it.account != null }
    }

    @Test
    fun `site code, login, restore after restart, sign out`() {
        val v = vm().site()
        val s = v.state.value
        // The last localized key must be "en", so the key order sent by the server has to be kept.
        assertEquals("云帆加速", s.siteName); assertEquals("en", s.siteNameLocalized?.keys?.last())
        assertNotNull(s.logoBytes); assertNotNull(s.primarySpec); assertNotNull(s.appConfig?.plugin)
        quit(v)
        val only = vm().also { it.until { s -> s.phase == AppPhase.Login && s.siteName == "云帆加速" } } // only the site is saved
        quit(only.signIn())
        val b = vm() // a restart with a token
        assertEquals("demo@example.com", b.until { it.phase == AppPhase.Dashboard }.account?.email)
        // The stored token must still be accepted after the restart.
        assertEquals(true, runBlocking { b.refreshAccount() })
        b.signOut(); b.until { it.phase == AppPhase.Login && it.account == null }
        // After sign-out the token is gone, so a restart stops at Login.
        quit(b); vm().until { it.phase == AppPhase.Login }
        // A settings file written by hand with a token the server doesn't know must end in a toast
        // and a return to Login.
        File(dir, "x").mkdirs(); File(dir, "x/settings.json").writeText("""{"siteCode":"demo","token":"revoked"}""")
        vm("x").apply { toast("登录已失效，请重新登录") }.until { it.phase == AppPhase.Login }
    }

    @Test
    fun `register with the mailed code, then the already-registered prompt`() {
        val v = vm().site().apply { goRegister(); setRegEmail("new@example.com"); setRegPassword("pw123456"); sendRegisterCode() }
        v.until { it.codeSentTick == 1 }; v.toast("验证码已发送，请查收邮件")
        v.setRegEmailCode(mailed("new@example.com")); v.submitRegister()
        assertEquals("new@example.com", v.until { it.phase == AppPhase.Dashboard && it.account != null }.account?.email)
        // The register email is still set from before, so asking for a code again hits the
        // already-registered case.
        v.signOut(); v.goRegister(); v.sendRegisterCode()
        v.until { it.emailRegisteredPrompt == "new@example.com" }; v.goLoginFromRegistered()
        // Moving to login fills in the username and clears the prompt.
        assertEquals("new@example.com", v.until { it.phase == AppPhase.Login && it.emailRegisteredPrompt == null }.username)
    }

    @Test
    fun `reset the password, then log in with the new one`() {
        val v = vm().site().apply { goForgot(); setFgEmail("demo@example.com"); sendForgotCode() }
        v.until { it.codeSentTick == 1 }
        v.setFgEmailCode(mailed("demo@example.com")); v.setFgPassword("fresh999"); v.submitForgot()
        v.toast("密码已重置，请使用新密码登录")
        assertEquals("demo@example.com", v.until { it.phase == AppPhase.Login }.username)
        v.signIn(pw = "fresh999")
    }

    @Test
    fun `pairing with no site code, approved from a signed-in device, opens its site`() {
        val old = vm("old").site().signIn()
        // The new device is still at the site-code step, so pairing has to bring the site along
        // with the account.
        val new = vm("new").apply { until { it.phase == AppPhase.SiteCode }; startPairLogin() }
        val payload = new.until { it.pairingStatus == PairingStatus.Waiting }.pairingQrPayload!!
        old.completeScanLogin(payload); old.until { it.pairingStatus == PairingStatus.Success }
        new.until { it.phase == AppPhase.Dashboard && it.account?.email == "demo@example.com" && it.siteName == "云帆加速" }
        quit(new); vm("new").until { it.phase == AppPhase.Dashboard && it.platformCode == "demo" } // the site was saved
        old.resetScanLogin(); old.completeScanLogin(payload) // used up: no longer known
        assertEquals("二维码无效", old.until { it.pairingStatus == PairingStatus.Failed }.pairingMessage)
    }

    @Test
    fun `delete account, panel ticket, update check`() {
        val v = vm().site().signIn()
        v.refreshNoticeSummary(true); val latest = v.until { it.noticeLatestAt != null }.noticeLatestAt
        val ticket = runBlocking { v.panelTicket(page = PluginPage("notices", "")) }!!
        val http = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI(ticket.url)).build(), HttpResponse.BodyHandlers.discarding())
        // Opening the notices page through its ticket marks the newest notice as seen.
        assertEquals(200, http.statusCode()); assertEquals(latest, v.state.value.noticeSeenAt)
        assertNotNull(runBlocking { v.pluginTicket() })
        v.checkForUpdate(); assertEquals("1.3.0", (v.until { it.update != null }.update as UpdateState.Available).version)
        // setProperty returns the old home, which the finally block puts back even if the shortcut
        // step fails.
        val home = System.setProperty("user.home", dir.path)
        try { v.addCurrentSiteShortcut(); v.toast("已创建桌面快捷方式") } finally { System.setProperty("user.home", home) }
        val exec = File(dir, ".local/share/applications/anynetgo-demo.desktop").readLines().single { it.startsWith("Exec=") }
        assertEquals("Exec=" + File(System.getProperty("java.home"), "bin/java").path, exec.substringBefore(' ')) // this JVM's own command
        assertTrue(" -cp " in exec)
        // deleteAccount returns the server's error text, or null on success.
        assertEquals("密码错误", runBlocking { v.deleteAccount("wrong") })
        assertNull(runBlocking { v.deleteAccount("demo1234") }); v.until { it.phase == AppPhase.Login }
        v.setPassword("demo1234"); v.login(); v.toast("账号不存在")
    }

    @Test
    fun `error branches`() {
        val v = vm()
        v.until { it.phase == AppPhase.SiteCode }; v.submitCode(); v.toast("请输入识别码")
        v.setPlatformCode("nope"); v.submitCode(); v.toast("识别码不存在，请检查后重试")
        // The lock reason comes from the "closed" site in the panel data.
        v.setPlatformCode("closed"); v.submitCode(); v.until { it.phase == AppPhase.Locked("该站点已暂停服务，请联系您的服务商") }
        v.backToCode(); v.site(); v.login(); v.toast("请输入账号和密码")
        v.setUsername("demo@example.com"); v.setPassword("bad"); v.login(); v.toast("密码错误")
        // The socket is closed as soon as its port is read, so the URL points at a port that
        // nothing listens on.
        val dead = ServerSocket(0).use { "http://127.0.0.1:${it.localPort}" }
        val off = vm("off", dead).apply { until { it.phase == AppPhase.SiteCode }; setPlatformCode("demo"); submitCode() }
        off.until { it.phase is AppPhase.Offline && !it.isWorking && it.retryAttempt == 0 }
        off.retryAccess(); assertEquals(1, off.state.value.retryAttempt) // "正在重试…" while the try runs, "重试" after it
        // Once the retry fails, the counter drops back to 0.
        off.until { it.phase is AppPhase.Offline && !it.isWorking && it.retryAttempt == 0 }
    }
}
