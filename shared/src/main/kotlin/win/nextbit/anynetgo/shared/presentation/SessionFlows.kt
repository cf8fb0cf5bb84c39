/*
 * Drives the app's session phases through the shared `VmContext`: site lookup with retries,
 * sign-in, registration, password reset, QR pairing, account refresh, panel and plugin tickets,
 * notice and update checks, and a Linux desktop shortcut. User actions update `UiState` through
 * `ctx.update`; long calls run in `ctx.launch` coroutines and end in a single phase change. Site
 * access goes `openSite` → `lookUp` → `useSite` → account → `enterDashboard`, under the
 * `isWorking` flag kept by `busy`. Failed gateway calls mostly go through `failed`, which picks a
 * prompt, the Locked phase, a forced sign-out or a toast. The token and site code live on `ctx`,
 * and the cached site config, the notice-seen time and the shortcut choice persist under
 * `session.*`.
 */
package win.nextbit.anynetgo.shared.presentation

import java.io.File
import java.lang.management.ManagementFactory
import java.util.Base64
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import win.nextbit.anynetgo.shared.gateway.GatewayException
import win.nextbit.anynetgo.shared.gateway.GatewaySession
import win.nextbit.anynetgo.shared.gateway.PanelTicket
import win.nextbit.anynetgo.shared.gateway.SiteConfig
import win.nextbit.anynetgo.shared.plugin.PluginPage
import win.nextbit.anynetgo.shared.update.UpdateState

/**
 * Site, sign-in, account, pairing, panel tickets, notices, update check and app shortcuts. On construction it
 * restores the saved session: the site's cached branding shows while the site is looked up again, then the phase
 * follows what is saved (token → Dashboard, site → Login, nothing → SiteCode).
 */
internal class SessionFlows(private val ctx: VmContext) {
    /** What `retryAccess()` repeats: the site access that last failed. */
    private var failedAccess: (suspend () -> Unit)? = null
    /**
     * The running site access; `access` and `backToCode` cancel it, so a stale lookup cannot
     * change the phase afterwards.
     */
    private var accessJob: Job? = null
    /**
     * The pairing poll loop of `startPairLogin`; it is cancelled by a restart, by
     * `cancelPairLogin` and on sign-out.
     */
    private var pairJob: Job? = null
    /**
     * Ticker that refreshes `nowEpochSeconds` every 30 s while the dashboard is shown.
     */
    private var clockJob: Job? = null
    /**
     * Time in milliseconds of the last notice summary request, used to throttle requests to one
     * per minute; 0 lets the next call through.
     */
    private var noticeFetchedAt = 0L
    /**
     * Serial number of the latest `busy` run; a run clears `isWorking` only if its own number is
     * still the latest.
     */
    @Volatile private var busyRuns = 0

    init {
        ctx.update {
            it.copy(
                platformCode = ctx.siteCode.orEmpty(), noticeSeenAt = ctx.prefs.get<Long>(NOTICE_SEEN),
                shortcutDontAsk = ctx.prefs.get<Boolean>(SHORTCUT_DONT_ASK) ?: false,
            )
        }
        // No saved code means nothing to restore, so the code entry screen shows at once.
        val code = ctx.siteCode
        if (code == null) ctx.update { it.copy(phase = AppPhase.SiteCode) }
        else {
            // The cached config is shown only when it belongs to the saved code, so branding from
            // another site never appears.
            ctx.prefs.get<SiteConfig>(SITE)?.takeIf { it.code == code }?.let(::applySite)
            access { openSite(code, ctx.state.value.retryLimit) }
        }
    }

    fun setUiLocale(tag: String) { ctx.gateway.locale = tag }

    fun setPlatformCode(code: String) { ctx.update { it.copy(platformCode = code) } }

    fun submitCode() {
        val code = ctx.state.value.platformCode.trim().lowercase()
        if (code.isEmpty()) return ctx.toast("请输入识别码")
        if (ctx.state.value.isWorking) return
        // Input is trimmed and lowercased first, so " ABC " looks up "abc"; a call during a
        // running access or auth request is ignored.
        access { openSite(code, ctx.state.value.retryLimit) }
    }

    /**
     * Repeats the access stored by `openSite`, which is a single-try lookup; `lookUp` skips the
     * count for one try, so the +1 here is what the Offline screen shows (0 → 1 → 2 on repeated
     * retries).
     */
    fun retryAccess() {
        val retry = failedAccess ?: return
        if (ctx.state.value.isWorking) return
        ctx.update { it.copy(retryAttempt = it.retryAttempt + 1) }
        access(retry)
    }

    /**
     * The pending access is cancelled first so it cannot move the phase after this; the server
     * logout runs in the background while local state is cleared at once.
     */
    fun backToCode() {
        accessJob?.cancel()
        cancelPairLogin()
        ctx.token?.let(::logoutQuietly)
        ctx.token = null
        ctx.siteCode = null
        ctx.prefs.put<SiteConfig>(SITE, null)
        failedAccess = null
        // `branded(it, null)` resets all site branding to its defaults together with the phase
        // change.
        ctx.update { branded(it, null).copy(phase = AppPhase.SiteCode, isWorking = false, retryAttempt = 0) }
    }

    fun backToLogin() { ctx.update { it.copy(phase = AppPhase.Login) } }
    fun setUsername(value: String) { ctx.update { it.copy(username = value) } }
    fun setPassword(value: String) { ctx.update { it.copy(password = value) } }

    fun login() {
        val s = ctx.state.value
        // The username must be non-blank and is trimmed before sending; the password is sent
        // exactly as typed.
        if (s.username.isBlank() || s.password.isEmpty()) return ctx.toast("请输入账号和密码")
        work { site -> signedIn(ctx.gateway.login(site, s.username.trim(), s.password)) }
    }

    fun goRegister() { ctx.update { it.copy(phase = AppPhase.Register) } }
    /**
     * Prefills the reset e-mail with the typed username, but only when the reset field is still
     * empty.
     */
    fun goForgot() { ctx.update { it.copy(phase = AppPhase.Forgot, fgEmail = it.fgEmail.ifEmpty { it.username }) } }
    fun setRegEmail(value: String) { ctx.update { it.copy(regEmail = value) } }
    fun setRegPassword(value: String) { ctx.update { it.copy(regPassword = value) } }
    fun setRegEmailCode(value: String) { ctx.update { it.copy(regEmailCode = value) } }
    fun setRegInvite(value: String) { ctx.update { it.copy(regInvite = value) } }

    fun sendRegisterCode() { sendCode(ctx.state.value.regEmail.trim(), "register") }

    fun submitRegister() {
        val s = ctx.state.value
        val email = s.regEmail.trim()
        if (email.isEmpty() || s.regPassword.isEmpty() || s.regEmailCode.isBlank()) return ctx.toast("请填写完整信息")
        work { site ->
            val session = ctx.gateway.register(site, email, s.regPassword, s.regEmailCode.trim(), s.regInvite.trim().ifEmpty { null })
            // The password and e-mail code are cleared before `signedIn`, so they stay in state no
            // longer than the request.
            ctx.update { it.copy(regPassword = "", regEmailCode = "") }
            signedIn(session)
        }
    }

    fun dismissEmailRegistered() { ctx.update { it.copy(emailRegisteredPrompt = null) } }

    fun goLoginFromRegistered() {
        ctx.update {
            // The prompt holds the registered address, which becomes the login username; without a
            // prompt the username stays as it was.
            it.copy(phase = AppPhase.Login, username = it.emailRegisteredPrompt ?: it.username, password = "", emailRegisteredPrompt = null)
        }
    }

    fun setFgEmail(value: String) { ctx.update { it.copy(fgEmail = value) } }
    fun setFgEmailCode(value: String) { ctx.update { it.copy(fgEmailCode = value) } }
    fun setFgPassword(value: String) { ctx.update { it.copy(fgPassword = value) } }

    fun sendForgotCode() { sendCode(ctx.state.value.fgEmail.trim(), "reset") }

    fun submitForgot() {
        val s = ctx.state.value
        val email = s.fgEmail.trim()
        if (email.isEmpty() || s.fgEmailCode.isBlank() || s.fgPassword.isEmpty()) return ctx.toast("请填写完整信息")
        work { site ->
            ctx.gateway.resetPassword(site, email, s.fgEmailCode.trim(), s.fgPassword)
            ctx.update {
                // Clears `isWorking` in the same update as the phase change, as `busy` expects of
                // outcomes that switch phase.
                it.copy(phase = AppPhase.Login, username = email, password = "", fgEmailCode = "", fgPassword = "", isWorking = false)
            }
            ctx.toast("密码已重置，请使用新密码登录", ToastKind.Success)
        }
    }

    fun signOut() {
        // The server logout is started without waiting for it, and local sign-out happens at once.
        ctx.token?.let(::logoutQuietly)
        signedOut()
    }

    /**
     * Returns null on success or an error message to show; exceptions that are not a
     * `GatewayException` propagate to the caller.
     */
    suspend fun deleteAccount(password: String): String? {
        if (password.isEmpty()) return "请输入密码"
        val token = ctx.token ?: return "请先登录"
        return try {
            ctx.gateway.deleteAccount(token, password)
            signedOut()
            null
        } catch (e: GatewayException) {
            e.message
        }
    }

    suspend fun refreshAccount(): Boolean = loadAccount()

    fun startPairLogin() {
        pairJob?.cancel()
        ctx.update { it.copy(pairingStatus = PairingStatus.Starting, pairingQrPayload = null, pairingMessage = null) }
        // Polls the gateway until the pairing is approved or expired, or the job is cancelled; any
        // other status keeps the loop running.
        pairJob = ctx.launch {
            try {
                val pairing = ctx.gateway.startPairing()
                ctx.update { it.copy(pairingStatus = PairingStatus.Waiting, pairingQrPayload = pairing.payload) }
                while (isActive) {
                    // The gateway's interval is in seconds, with a floor of one: 0 waits 1000 ms
                    // and 5 waits 5000 ms.
                    delay(pairing.pollInterval.coerceAtLeast(1) * 1000L)
                    val poll = ctx.gateway.pollPairing(pairing.id)
                    when (poll.status) {
                        "approved" -> {
                            ctx.update { it.copy(pairingStatus = PairingStatus.Working) }
                            // An approval must carry both a token and a site; a missing one is
                            // turned into a gateway error and ends in `pairingFailed`.
                            val token = poll.token ?: throw GatewayException(502, "bad_response", "配对失败")
                            val site = poll.site ?: throw GatewayException(502, "bad_response", "配对失败")
                            useSite(ctx.gateway.site(site)) // the approving device's site, as for a typed code
                            signedIn(GatewaySession(token, poll.email.orEmpty()))
                            // Pairing state is reset only after sign-in has finished, and the
                            // return ends the poll loop.
                            ctx.update { it.copy(pairingStatus = PairingStatus.Idle, pairingQrPayload = null) }
                            return@launch
                        }
                        "expired" -> return@launch pairingFailed("二维码已过期，请重试")
                    }
                }
            } catch (e: GatewayException) {
                pairingFailed(e.message ?: "配对失败")
            }
        }
    }

    fun cancelPairLogin() {
        pairJob?.cancel()
        ctx.update { it.copy(pairingStatus = PairingStatus.Idle, pairingQrPayload = null, pairingMessage = null) }
    }

    /**
     * This signed-in device approves the QR payload scanned from another device; without a token
     * it shows the failure at once.
     */
    fun completeScanLogin(payload: String) {
        val token = ctx.token ?: return pairingFailed("请先登录")
        ctx.update { it.copy(pairingStatus = PairingStatus.Working, pairingMessage = null) }
        ctx.launch {
            try {
                ctx.gateway.approvePairing(token, payload.trim())
                ctx.update { it.copy(pairingStatus = PairingStatus.Success) }
            } catch (e: GatewayException) {
                pairingFailed(e.message ?: "配对失败")
            }
        }
    }

    fun resetScanLogin() { ctx.update { it.copy(pairingStatus = PairingStatus.Idle, pairingMessage = null) } }

    /** A panel ticket for [page] (null = the panel root); the gateway builds the URL, so [uiBase] is not needed. */
    @Suppress("UNUSED_PARAMETER")
    suspend fun panelTicket(uiBase: String?, page: PluginPage?, theme: String?, locale: String?): PanelTicket? {
        val token = ctx.token ?: return null
        return try {
            ctx.gateway.panelTicket(token, page?.id, theme, locale).also {
                if (page?.id == "notices") {
                    // Marks notices read up to the newest known notice, or up to now in epoch
                    // seconds when the newest time is not yet known.
                    val seen = ctx.state.value.noticeLatestAt ?: (System.currentTimeMillis() / 1000)
                    ctx.prefs.put(NOTICE_SEEN, seen)
                    ctx.update { it.copy(noticeSeenAt = seen) }
                }
            }
        } catch (e: GatewayException) {
            // Errors go through `failed`, so a refused token signs out and a locked site shows
            // Locked; the caller only sees null.
            failed(e)
            null
        }
    }

    suspend fun pluginTicket(): String? {
        val token = ctx.token ?: return null
        return try {
            ctx.gateway.pluginTicket(token)
        } catch (e: GatewayException) {
            failed(e)
            null
        }
    }

    fun refreshNoticeSummary(force: Boolean) {
        val token = ctx.token ?: return
        val now = System.currentTimeMillis()
        // Without `force`, calls within 60 s of the last request are skipped: calls at 0 s and 30
        // s send one request, and one at 61 s sends another.
        if (!force && now - noticeFetchedAt < 60_000) return
        // The time is stored before the request, so the throttle also holds when the request
        // fails.
        noticeFetchedAt = now
        ctx.launch {
            // A failed summary only leaves the bell as it was.
            runCatching { ctx.gateway.noticeSummary(token) }.onSuccess { s -> ctx.update { it.copy(noticeLatestAt = s.latestAt) } }
        }
    }

    fun checkForUpdate() {
        ctx.launch {
            val update = try {
                val release = ctx.gateway.latestRelease()
                // `newer` decides: release "1.4" against an app version "1.3.9" gives Available,
                // while equal or older versions give UpToDate.
                if (!newer(release.version, APP_VERSION)) UpdateState.UpToDate
                else UpdateState.Available(release.version, release.notes, release.url, release.mandatory)
            } catch (e: GatewayException) {
                // Only gateway errors become Unknown; other exceptions are not caught here.
                UpdateState.Unknown
            }
            ctx.update { it.copy(update = update) }
        }
    }

    fun dismissUpdate() { ctx.update { it.copy(update = null) } }

    fun clearConfigCache() {
        // The cached site config is dropped first; with a site code it is then fetched again,
        // saved and re-branded, so the cache ends up fresh.
        ctx.prefs.put<SiteConfig>(SITE, null)
        val code = ctx.siteCode ?: return ctx.toast("已清除配置缓存", ToastKind.Success)
        ctx.launch {
            try {
                val config = ctx.gateway.site(code)
                ctx.prefs.put(SITE, config)
                ctx.update { branded(it, config) }
                ctx.toast("已清除配置缓存", ToastKind.Success)
            } catch (e: GatewayException) {
                failed(e)
            }
        }
    }

    fun addCurrentSiteShortcut() {
        // Shortcuts are written as freedesktop `.desktop` files, so the check is a substring test
        // on the `os.name` property.
        val linux = System.getProperty("os.name").orEmpty().lowercase().contains("linux")
        if (!linux) return ctx.toast("当前系统不支持创建快捷方式")
        val s = ctx.state.value
        val code = ctx.siteCode ?: return ctx.toast("请先输入识别码")
        try {
            // This JVM's own command: its java, settings (-D…), class path (made absolute) and main class.
            val classPath = System.getProperty("java.class.path").split(File.pathSeparator).joinToString(File.pathSeparator) { File(it).absolutePath }
            val command = listOf(File(System.getProperty("java.home"), "bin/java").path) + ManagementFactory.getRuntimeMXBean().inputArguments +
                listOf("-cp", classPath, System.getProperty("sun.java.command").orEmpty().substringBefore(' '))
            // The site logo, if any, is written beside the app data under the site code and used
            // as the entry's icon.
            val icon = s.logoBytes?.let { File(ctx.baseDir, "shortcut-$code.png").apply { parentFile.mkdirs(); writeBytes(it) } }
            // Newlines become spaces, as each desktop entry value takes one line.
            val name = s.siteName.ifBlank { code }.replace('\n', ' ')
            val entry = buildString {
                appendLine("[Desktop Entry]")
                appendLine("Type=Application")
                appendLine("Name=$name")
                appendLine("Exec=" + command.joinToString(" ", transform = ::desktopArg))
                icon?.let { appendLine("Icon=${it.absolutePath}") }
                appendLine("Terminal=false")
                appendLine("Categories=Network;")
            }
            val dir = File(System.getProperty("user.home"), ".local/share/applications").apply { mkdirs() }
            // One file per site code: adding the shortcut again for the same site overwrites it.
            File(dir, "anynetgo-$code.desktop").apply { writeText(entry); setExecutable(true) }
            ctx.toast("已创建桌面快捷方式", ToastKind.Success)
        } catch (e: Exception) {
            ctx.toast("创建快捷方式失败")
        }
    }

    fun setShortcutDontAsk(value: Boolean) {
        ctx.prefs.put(SHORTCUT_DONT_ASK, value)
        ctx.update { it.copy(shortcutDontAsk = value) }
    }

    // ── helpers ──

    /** Runs a site access under `isWorking`; one at a time. */
    private fun access(block: suspend () -> Unit) {
        accessJob?.cancel()
        // The previous access is cancelled before the new one starts, and the new one takes over
        // `isWorking` through `busy`.
        accessJob = busy(block)
    }

    /**
     * Runs [block] in the scope under `isWorking`. Outcomes that change the phase clear the flag in the same update;
     * the end of the run clears it unless a newer run has taken it over.
     */
    private fun busy(block: suspend () -> Unit): Job {
        // Example: run 1 starts, and a new access cancels it and starts run 2; run 1's `finally`
        // sees `busyRuns` = 2 and leaves `isWorking` set for run 2.
        val run = ++busyRuns
        ctx.update { it.copy(isWorking = true) }
        return ctx.launch {
            try {
                block()
            } finally {
                if (busyRuns == run) ctx.update { it.copy(isWorking = false) }
            }
        }
    }

    /**
     * Looks up site [code] ([attempts] tries, see [lookUp]), then, with a saved token, the account; lands in Login,
     * Dashboard, Locked, Offline, or SiteCode with a toast.
     */
    private suspend fun openSite(code: String, attempts: Int) {
        try {
            val config = lookUp(code, attempts)
            failedAccess = null
            if (config.locked) return locked(config.lockReason)
            useSite(config)
            // Without a saved token the site is only opened for sign-in.
            val token = ctx.token ?: return ctx.update { it.copy(phase = AppPhase.Login, isWorking = false) }
            val account = try {
                ctx.gateway.account(token)
            } catch (e: GatewayException) {
                // Only a 401 means the saved token was refused; other account errors go to the
                // outer handler like lookup errors.
                if (e.status != 401) throw e
                return expired()
            }
            ctx.update { it.copy(account = account) }
            enterDashboard()
        } catch (e: GatewayException) {
            when {
                // While restoring, any other failure also leaves the splash for the retry screen.
                unreachable(e) || (ctx.state.value.phase == AppPhase.Launch && e.code != "site_not_found" && e.code != "site_locked") -> {
                    // The retry is a single-try lookup of the same code.
                    failedAccess = { openSite(code, 1) }
                    // The count runs only while tries do: the Offline screen offers a fresh retry.
                    ctx.update { it.copy(phase = AppPhase.Offline(e.message ?: "网络连接失败"), retryAttempt = 0, isWorking = false) }
                }
                e.code == "site_not_found" -> {
                    // The unknown code is forgotten, so the next start asks for a code again.
                    ctx.siteCode = null
                    ctx.update { it.copy(phase = AppPhase.SiteCode, retryAttempt = 0, isWorking = false) }
                    ctx.toast(e.message ?: "识别码不存在")
                }
                else -> failed(e)
            }
        }
    }

    /** The site lookup, tried up to [attempts] times while the gateway is unreachable (counted in `retryAttempt`). */
    private suspend fun lookUp(code: String, attempts: Int): SiteConfig {
        for (attempt in 1..attempts) {
            if (attempts > 1) ctx.update { it.copy(retryAttempt = attempt) }
            try {
                return ctx.gateway.site(code)
            } catch (e: GatewayException) {
                if (!unreachable(e) || attempt == attempts) throw e
            }
            delay(RETRY_DELAY_MS)
        }
        // Reached only when `attempts` is below 1, because every other path returns or throws
        // inside the loop.
        error("no attempt")
    }

    /** Sends an e-mail code for [purpose] under `isSendingCode`. */
    private fun sendCode(email: String, purpose: String) {
        if (email.isEmpty()) return ctx.toast("请输入邮箱")
        val site = ctx.siteCode ?: return ctx.toast("请先输入识别码")
        // `isSendingCode` blocks a second send until the first finishes; success bumps
        // `codeSentTick`, a counter that changes on every send.
        if (ctx.state.value.isSendingCode) return
        ctx.update { it.copy(isSendingCode = true) }
        ctx.launch {
            try {
                ctx.gateway.sendEmailCode(site, email, purpose)
                ctx.update { it.copy(codeSentTick = it.codeSentTick + 1, isSendingCode = false) }
                ctx.toast("验证码已发送，请查收邮件", ToastKind.Info)
            } catch (e: GatewayException) {
                ctx.update { it.copy(isSendingCode = false) }
                // Passing the address lets an `email_registered` error show the registered prompt
                // for it.
                failed(e, email)
            }
        }
    }

    /** Runs an auth request against the current site under `isWorking`; errors end in [failed]. */
    private fun work(block: suspend (site: String) -> Unit) {
        // The site code is read when the call is made; the `isWorking` check ignores the call
        // while another request runs.
        val site = ctx.siteCode ?: return ctx.toast("请先输入识别码")
        if (ctx.state.value.isWorking) return
        busy {
            try {
                block(site)
            } catch (e: GatewayException) {
                // The registration e-mail is passed for all auth requests, so `email_registered`
                // always prompts with that field's address.
                failed(e, ctx.state.value.regEmail.trim())
            }
        }
    }

    /** Where a failed call ends: the already-registered prompt for [email], Locked, a sign-out (refused token), or a toast. */
    private fun failed(e: GatewayException, email: String? = null) {
        // Order matters: the registered prompt needs an address, and a 401 signs out only while a
        // token is held; otherwise a 401 is just a toast.
        when {
            e.code == "email_registered" && email != null -> ctx.update { it.copy(emailRegisteredPrompt = email) }
            e.code == "site_locked" -> locked(e.message)
            e.status == 401 && ctx.token != null -> expired()
            else -> ctx.toast(e.message ?: "请求失败")
        }
    }

    private suspend fun signedIn(session: GatewaySession) {
        // The token is stored before the dashboard opens; the old account is cleared so it never
        // shows for the new session while loading.
        ctx.token = session.token
        ctx.update { it.copy(password = "", account = null) }
        enterDashboard()
        loadAccount()
    }

    private fun enterDashboard() {
        ctx.update { it.copy(phase = AppPhase.Dashboard, isWorking = false, nowEpochSeconds = System.currentTimeMillis() / 1000) }
        // The clock is restarted, so repeated dashboard entries keep a single ticker.
        clockJob?.cancel()
        clockJob = ctx.launch {
            while (isActive) {
                ctx.update { it.copy(nowEpochSeconds = System.currentTimeMillis() / 1000) }
                delay(30_000)
            }
        }
    }

    /** Refetches the account into `state.account`; a rejected token signs out. */
    private suspend fun loadAccount(): Boolean {
        // False without a token or on any gateway error; only a 401 signs out.
        val token = ctx.token ?: return false
        return try {
            val account = ctx.gateway.account(token)
            ctx.update { it.copy(account = account) }
            true
        } catch (e: GatewayException) {
            if (e.status == 401) expired()
            false
        }
    }

    /** The saved token was refused: signed out to Login. */
    private fun expired() {
        signedOut()
        ctx.toast("登录已失效，请重新登录")
    }

    /** Forgets the session and the account's state, → Login. */
    private fun signedOut() {
        // Besides the session, this clears nodes, latencies, notices and pairing state and stops
        // the clock and pairing jobs; the site code stays, so Login is for the same site.
        ctx.token = null
        clockJob?.cancel()
        pairJob?.cancel()
        noticeFetchedAt = 0
        ctx.update {
            it.copy(
                phase = AppPhase.Login, account = null, password = "", isWorking = false, nodes = emptyList(), nodesLoaded = false,
                nodesError = null, autoNodeTag = null, latencies = emptyMap(), testedNodes = emptySet(), noticeLatestAt = null,
                pairingStatus = PairingStatus.Idle, pairingQrPayload = null, pairingMessage = null,
            )
        }
    }

    private fun locked(reason: String?) =
        ctx.update { it.copy(phase = AppPhase.Locked(reason ?: "该站点暂不可用"), retryAttempt = 0, isWorking = false) }

    private fun logoutQuietly(token: String) {
        // Logout failures are ignored, since local sign-out does not wait for it.
        ctx.launch { runCatching { ctx.gateway.logout(token) } }
    }

    private fun pairingFailed(message: String) =
        ctx.update { it.copy(pairingStatus = PairingStatus.Failed, pairingMessage = message, pairingQrPayload = null) }

    /** [s] with the branding and app config of [config]; null resets them. */
    private fun branded(s: UiState, config: SiteConfig?): UiState = s.copy(
        siteName = config?.name.orEmpty(),
        siteNameLocalized = config?.nameLocalized?.takeIf { it.isNotEmpty() },
        subtitle = config?.subtitle.orEmpty(),
        logoBytes = config?.logo?.let { runCatching { Base64.getDecoder().decode(it.trim()) }.getOrNull() },
        primarySpec = config?.primaryColor,
        themeColors = config?.themeColors?.takeIf { it.isNotEmpty() },
        themeMode = config?.themeMode,
        appConfig = config?.appConfig,
        allowPurchases = config?.allowPurchases ?: true,
        siteDegraded = config?.degraded ?: false,
    )

    private fun applySite(config: SiteConfig) = ctx.update { branded(it, config) }

    /** Makes [config] the current site: its code and config saved, its branding shown, its code in the field. */
    private fun useSite(config: SiteConfig) {
        // The code is set on `ctx`, saved with its config and written into the code field, so a
        // paired site behaves like a typed one.
        ctx.siteCode = config.code
        ctx.prefs.put(SITE, config)
        ctx.update { branded(it, config).copy(retryAttempt = 0, platformCode = config.code) }
    }

    /**
     * Status 0 or any 5xx counts as unreachable and is retried: a 503 is retried, a 404 is not.
     */
    private fun unreachable(e: GatewayException) = e.status == 0 || e.status >= 500

    private companion object {
        const val SITE = "session.site"
        const val NOTICE_SEEN = "session.noticeSeenAt"
        const val SHORTCUT_DONT_ASK = "session.shortcutDontAsk"
        const val RETRY_DELAY_MS = 700L

        /** True when dotted version [a] is above [b] (numeric parts; missing parts count as 0). */
        fun newer(a: String, b: String): Boolean {
            // Example: "v1.10" against "1.9.3" gives [1, 10] and [1, 9, 3]; index 1 differs by +1,
            // so it is newer. "1.2" against "1.2.0" is not newer, and "2rc" reads as 2.
            val x = a.trim().removePrefix("v").split('.').map { it.takeWhile(Char::isDigit).toIntOrNull() ?: 0 }
            val y = b.trim().removePrefix("v").split('.').map { it.takeWhile(Char::isDigit).toIntOrNull() ?: 0 }
            for (i in 0 until maxOf(x.size, y.size)) {
                val d = x.getOrElse(i) { 0 } - y.getOrElse(i) { 0 }
                if (d != 0) return d > 0
            }
            return false
        }

        /** [arg] quoted for a desktop entry's Exec key. */
        fun desktopArg(arg: String): String {
            // `%` is doubled first, as desktop entries use it for field codes: "-Dp=%x" becomes
            // "-Dp=%%x", which needs no quotes.
            val escaped = arg.replace("%", "%%")
            // Arguments without spaces or shell-special characters are returned unquoted; "/opt/my
            // app/java" gets quoted.
            if (escaped.none { it.isWhitespace() || it in "\"'\\><~|&;$*?#()`" }) return escaped
            // Quoted, with " ` $ \ escaped; then the value's own escaping doubles every backslash.
            return ("\"" + escaped.replace(Regex("[\"`$\\\\]")) { "\\" + it.value } + "\"").replace("\\", "\\\\")
        }
    }
}
