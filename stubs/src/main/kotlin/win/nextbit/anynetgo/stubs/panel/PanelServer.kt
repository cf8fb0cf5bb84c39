// Stands in for the operator's gateway/panel server (site codes and branding, accounts, e-mail codes, sessions,
// account info, node subscription, panel/plugin tickets and pages, notices, device pairing, account deletion, update
// feed, rule sets, country database): a small working replacement on loopback with its state in memory.
//
// ─── Protocol (ours; the gateway client in `shared` follows it) ─────────────────────────────────────────────────────
// Base URL: `http://127.0.0.1:<port>` (`PanelServer.baseUrl`); every path below is relative to it. Requests and
// responses with a body are UTF-8 JSON (`Content-Type: application/json`); a POST whose body is empty counts as `{}`.
// Times are epoch seconds, sizes bytes. Every field listed in a response is always present; fields marked `?` may be
// `null`. Site codes and e-mail addresses are trimmed and lower-cased before use (the e-mail is the username).
// [auth] = needs `Authorization: Bearer <token>`, a token from register, login or an approved pairing.
// Errors: an HTTP status with `{"error": "<code>", "message": "<zh text for the user>"}`. Codes:
//   400 bad_request        body not a JSON object, a required field missing or blank, or a bad `purpose`
//   400 invalid_email      the e-mail is not of the form a@b.c
//   400 code_invalid       wrong e-mail code, or none was sent for this e-mail and purpose
//   400 code_expired       the e-mail code is right but older than 600 s (send a new one)
//   400 invite_invalid     an invite code was given that no account of the site has
//   400 pairing_invalid    unknown pairing payload, or already approved (message says which)
//   401 unauthorized       [auth] token missing, unknown, signed out or of a deleted account
//   403 wrong_password     login or account deletion with a wrong password
//   403 site_locked        any site-scoped call but the lookup on a locked site; message = the lock reason
//   404 site_not_found     unknown site code
//   404 user_not_found     login, reset (code or reset) for an e-mail with no account on the site
//   404 page_not_found     panel ticket for a page id the site does not offer
//   404 not_found          unknown path, unknown or already collected pairing id, unknown rule set or download
//   405 method_not_allowed known path, other method
//   409 email_registered   register or register-code for an e-mail that already has an account on the site
//   410 pairing_expired    approving a pairing older than 120 s
//   500 internal           a bug in this server
//
// Sites (no auth)
//   GET  /api/v1/sites/{code}
//        200 {"code", "locked": Boolean, "lockReason": String?, "name", "nameLocalized": {"<locale>": "<name>"},
//             "subtitle", "logo": String? (base64 PNG), "primaryColor": Color?, "themeColors": {"<key>": Color},
//             "themeMode": "light"|"dark"|null, "allowPurchases": Boolean, "degraded": Boolean (only part of a shared
//             resource is served for now, purchases stopped),
//             "appConfig": {"panel": {"url": "<base>/panel/", "openMode": "inapp"|"browser"},
//                           "plugin": {"uiBase": "<base>/plugin/", "pages": ["<page id>", …]}}}
//        Color = {"value": String?, "light": String?, "dark": String?}, hex "#RRGGBB"; themeColors keys: accent,
//        success, warning, danger, connected. A locked site answers 200 with locked = true and its lockReason.
//        404 site_not_found.
// Accounts (site-scoped: 404 site_not_found, 403 site_locked)
//   POST /api/v1/sites/{code}/email-code     {"email", "purpose": "register"|"reset"}
//        200 {"expiresIn": 600}. Mails a 6-digit code, i.e. writes `mail to <email>: code <code> (<purpose>)` to the
//        log; a new send replaces the previous code of that e-mail and purpose.
//        400 invalid_email, 400 bad_request (purpose), 409 email_registered (register), 404 user_not_found (reset).
//   POST /api/v1/sites/{code}/register       {"email", "password", "code", "invite": String?}
//        200 {"token", "email"}: the new account (plan "免费体验", 10 GiB, 7 days) is signed in; the code is used up.
//        400 invalid_email, 409 email_registered, 400 invite_invalid, 400 code_invalid, 400 code_expired.
//   POST /api/v1/sites/{code}/login          {"username", "password"}
//        200 {"token", "email"}. 404 user_not_found, 403 wrong_password.
//   POST /api/v1/sites/{code}/password-reset {"email", "code", "password"}
//        200 {"ok": true}: the new password is set (existing tokens stay valid); the code is used up.
//        400 invalid_email, 404 user_not_found, 400 code_invalid, 400 code_expired.
//   POST /api/v1/logout [auth]               200 {"ok": true}; the token is revoked.
//   GET  /api/v1/account [auth]              200 {"email", "site", "plan", "usedBytes", "totalBytes", "expiresAt"}
//   POST /api/v1/account/delete [auth]       {"password"}
//        200 {"ok": true}: the account is gone and all its tokens revoked. 403 wrong_password.
//   GET  /api/v1/subscription [auth]
//        200 sing-box outbounds {"outbounds": [{"type", "tag", "server", "server_port", …type-specific fields}, …]},
//        types shadowsocks (method, password), vmess (uuid, security, alter_id, transport?), trojan (password, tls,
//        transport?), vless (uuid, flow, tls); transport = {"type": "ws", "path"} or {"type": "grpc", "service_name"}.
//        Tags are "<flag emoji> <City> <nn>[ <word>…]" (e.g. "🇯🇵 Osaka 02 IPLC"). Each node has its own loopback
//        address (127.0.0.11, .12, … in order) where a TCP listener accepts and closes connections, except the
//        unreachable one (nothing listens on its port). Empty list when the plan has expired or the traffic is used up.
// Tickets [auth]: valid 60 s; a ticket opens only the pages it was minted for
//   POST /api/v1/tickets/panel   {"page": String?, "theme": "light"|"dark"?, "locale": String?} (body may be empty)
//        200 {"ticket", "url", "browserUrl": String?, "expiresAt"}. Target = `<base>/panel/` without page, else
//        `<base>/plugin/<page>`. url = target?ticket=<ticket>[&theme=…][&lang=<locale>]&embed=1 (in-app; the ticket
//        may be used again until it expires); browserUrl = target?ticket=<second ticket>[&theme=…][&lang=…] (for an
//        external browser; that ticket works once). 404 page_not_found.
//   POST /api/v1/tickets/plugin  (no body)
//        200 {"ticket", "url": "<base>/plugin/?ticket=<ticket>", "browserUrl": null, "expiresAt"}: the ticket opens
//        every plugin page of the site, reusable until it expires: `<uiBase><id>?ticket=<ticket>&theme=…&lang=…`.
// Web pages (HTML): GET /panel/, GET /plugin/ (index of the site's pages), GET /plugin/{id}, with the query
//   parameters ticket (required), theme (light|dark → class of <html>; default the site's themeMode, else light),
//   lang (→ lang of <html>; "en…" gives English text, otherwise Chinese; default zh-Hans), embed=1 (hides the page's
//   header). A missing, forged, expired, used-up or wrong-purpose ticket → 403 page; a page the site lacks → 404 page.
// Notices
//   GET  /api/v1/notices/summary [auth]      200 {"latestAt": Long?, "count": Int} (time of the newest notice)
// Device pairing
//   POST /api/v1/pairing                     (new, signed-out device; no site: the approving account's is taken)
//        200 {"id", "payload", "expiresAt", "pollInterval": 2}; payload = the QR text, `anynetgo://pair?key=<secret>`;
//        the session lives 120 s.
//   GET  /api/v1/pairing/{id}                (the new device polls)
//        200 {"status": "waiting"|"approved"|"expired", "token": String?, "email": String?, "site": String?};
//        "approved" carries a new token of the approving account and that account's site code, and is answered once
//        (then the id is gone). 404 not_found.
//   POST /api/v1/pairing/approve [auth]      {"payload"} (the signed-in device that scanned the QR)
//        200 {"ok": true}: binds the pairing to this account and its site. 400 pairing_invalid, 410 pairing_expired.
// Update feed, downloads, rule sets, country database (no auth)
//   GET  /api/v1/update   200 {"platform": "desktop", "version", "notes", "url", "mandatory": Boolean} (latest release)
//   GET  /download/{file} 200 the release archive the update `url` names (application/zip). 404 not_found.
//   GET  /rules/index.json
//        200 {"updatedAt", "ruleSets": [{"tag", "type": "geoip"|"geosite", "format": "source", "url", "size"}, …]},
//        url = `<base>/rules/<tag>.json`, size = its bytes; tags geoip-cn, -jp, -us, -hk, -sg, -kr, -gb, geosite-cn,
//        -google, -netflix, -telegram, -openai. A geoip-<cc> set includes the addresses of the nodes in <cc>.
//   GET  /rules/{tag}.json 200 sing-box source rule set {"version": 1, "rules": [{"domain_suffix": […]}, {"ip_cidr": […]}]}
//        (a rule only for a non-empty list). 404 not_found.
//   GET  /geo/GeoLite2-Country.mmdb
//        200 MaxMind DB (application/octet-stream), database_type "GeoLite2-Country", ip_version 4, record_size 24,
//        build_epoch = server start: each node address → {"country": {"iso_code", "names": {"en", "zh-CN"}}}.
package win.nextbit.anynetgo.stubs.panel

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.URLDecoder
import java.security.SecureRandom
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlin.concurrent.thread
import kotlin.system.exitProcess

private const val CODE_MS = 600_000L
private const val TICKET_MS = 60_000L
private const val PAIRING_MS = 120_000L
private val EMAIL = Regex("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")
private val JSON = Json { ignoreUnknownKeys = true }

/** An account of a site (state in memory). */
internal class Account(
    val site: String, val email: String, var password: String, val plan: String, val usedBytes: Long,
    val totalBytes: Long, val expiresAt: Long, val inviteCode: String, val invitedBy: String?,
)

/** The operator gateway/panel stand-in; [port] 0 picks a free one. [clock] gives epoch milliseconds (expiry). */
class PanelServer(
    port: Int = 0,
    private val log: (String) -> Unit = ::println,
    private val data: PanelData = PanelData(),
    private val clock: () -> Long = System::currentTimeMillis,
) {
    private class ApiError(val status: Int, val code: String, message: String) : Exception(message)
    private class Reply(val status: Int, val type: String, val body: ByteArray)
    private class Node(val data: NodeData, val address: String, val port: Int)
    private class Ticket(val accountKey: String, val page: String?, val plugin: Boolean, val once: Boolean, val expiresAt: Long)
    private class Pairing(val payload: String, val expiresAt: Long, var token: String? = null, var account: Account? = null)
    private class Route(val method: String, val path: Regex, val run: (Call, List<String>) -> Reply)

    private val requestedPort = port
    private val random = SecureRandom()
    private val sites = data.sites.associateBy { it.code.trim().lowercase() }
    private val accounts = HashMap<String, Account>()                 // "<site>/<email>"
    private val codes = HashMap<String, Pair<String, Long>>()         // "<site>/<purpose>/<email>" → code, expiry ms
    private val sessions = HashMap<String, String>()                  // token → account key
    private val tickets = HashMap<String, Ticket>()
    private val pairings = HashMap<String, Pairing>()                 // id → session
    private val listeners = mutableListOf<ServerSocket>()
    private var nodes = emptyList<Node>()
    private var ruleSets = emptyMap<String, ByteArray>()
    private var mmdb = ByteArray(0)
    private var startedAt = 0L
    private var http: HttpServer? = null

    val port: Int get() = http?.address?.port ?: error("PanelServer not started")
    val baseUrl: String get() = "http://127.0.0.1:$port"

    /** Loads the accounts, opens the node listeners, builds the rule sets and the country database, starts serving. */
    fun start() {
        startedAt = clock() / 1000
        for (s in data.sites) for (a in s.accounts) {
            val site = s.code.trim().lowercase()
            accounts[key(site, a.email)] = Account(site, a.email.trim().lowercase(), a.password, a.plan, a.usedBytes,
                a.totalBytes, startedAt + a.expiresInDays * 86_400L, a.inviteCode, null)
        }
        nodes = data.nodes.mapIndexed { i, n ->
            val address = "127.0.0.${11 + i}"
            val socket = ServerSocket(0, 50, InetAddress.getByName(address))
            val port = socket.localPort
            if (n.reachable) {
                listeners += socket
                thread(isDaemon = true, name = "panel-node-$address") {
                    while (true) try { socket.accept().close() } catch (e: IOException) { break }
                }
            } else socket.close()  // the port is left with nothing listening: the unreachable node
            Node(n, address, port)
        }
        val sets = LinkedHashMap<String, Pair<MutableList<String>, List<String>>>()
        data.ruleSets.forEach { sets[it.tag] = it.ipCidr.toMutableList() to it.domainSuffix }
        nodes.forEach { sets.getOrPut("geoip-${it.data.country.lowercase()}") { mutableListOf<String>() to emptyList() }.first += "${it.address}/32" }
        ruleSets = sets.toSortedMap().mapValues { (_, v) -> ruleSetJson(v.first, v.second).toString().toByteArray() }
        mmdb = Mmdb.countryDb(nodes.associate { it.address to it.data.country.uppercase() }, startedAt)
        http = HttpServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), requestedPort), 0).apply {
            createContext("/") { ex -> ex.use { handle(it) } }
            start()
        }
    }

    fun stop() {
        http?.stop(0)
        listeners.forEach { it.close() }
        listeners.clear()
    }

    private inner class Call(val ex: HttpExchange) {
        val query: Map<String, String> = ex.requestURI.rawQuery.orEmpty().split('&').filter { it.isNotEmpty() }.associate {
            URLDecoder.decode(it.substringBefore('='), Charsets.UTF_8) to URLDecoder.decode(it.substringAfter('=', ""), Charsets.UTF_8)
        }
        val body: JsonObject by lazy {
            val text = ex.requestBody.readBytes().decodeToString()
            if (text.isBlank()) JsonObject(emptyMap())
            else runCatching { JSON.parseToJsonElement(text) }.getOrNull() as? JsonObject ?: throw ApiError(400, "bad_request", "请求格式错误")
        }
        val token: String? get() = ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")?.trim()

        /** The account of the bearer token. */
        fun account(): Account = token?.let { sessions[it] }?.let { accounts[it] } ?: throw ApiError(401, "unauthorized", "登录已失效，请重新登录")
    }

    private fun r(method: String, path: String, run: (Call, List<String>) -> Reply) = Route(method, Regex(path), run)

    private val routes = listOf(
        r("GET", "/api/v1/sites/([^/]+)") { _, g -> json(siteJson(site(g[0], lookup = true))) },
        r("POST", "/api/v1/sites/([^/]+)/email-code") { c, g -> sendCode(site(g[0]), c.body) },
        r("POST", "/api/v1/sites/([^/]+)/register") { c, g -> register(site(g[0]), c.body) },
        r("POST", "/api/v1/sites/([^/]+)/login") { c, g -> login(site(g[0]), c.body) },
        r("POST", "/api/v1/sites/([^/]+)/password-reset") { c, g -> reset(site(g[0]), c.body) },
        r("POST", "/api/v1/pairing") { _, _ -> startPairing() },
        r("POST", "/api/v1/pairing/approve") { c, _ -> approvePairing(c.account(), c.body) },
        r("GET", "/api/v1/pairing/([^/]+)") { _, g -> pollPairing(g[0]) },
        r("POST", "/api/v1/logout") { c, _ -> c.account(); sessions.remove(c.token); ok() },
        r("GET", "/api/v1/account") { c, _ -> accountInfo(c.account()) },
        r("POST", "/api/v1/account/delete") { c, _ -> deleteAccount(c.account(), c.body) },
        r("GET", "/api/v1/subscription") { c, _ -> subscription(c.account()) },
        r("POST", "/api/v1/tickets/panel") { c, _ -> panelTicket(c.account(), c.body) },
        r("POST", "/api/v1/tickets/plugin") { c, _ -> pluginTicket(c.account()) },
        r("GET", "/api/v1/notices/summary") { c, _ -> c.account(); noticeSummary() },
        r("GET", "/api/v1/update") { _, _ -> update() },
        r("GET", "/download/([^/]+)") { _, g -> download(g[0]) },
        r("GET", "/rules/index\\.json") { _, _ -> ruleIndex() },
        r("GET", "/rules/([^/]+)\\.json") { _, g ->
            Reply(200, "application/json; charset=utf-8", ruleSets[g[0]] ?: throw ApiError(404, "not_found", "规则集不存在"))
        },
        r("GET", "/geo/GeoLite2-Country\\.mmdb") { _, _ -> Reply(200, "application/octet-stream", mmdb) },
        r("GET", "/panel/") { c, _ -> page(c, null) },
        r("GET", "/plugin/") { c, _ -> page(c, "") },
        r("GET", "/plugin/([^/]+)") { c, g -> page(c, g[0]) },
    )

    private fun handle(ex: HttpExchange) {
        val path = ex.requestURI.path
        val reply = try {
            synchronized(this) {
                val matching = routes.mapNotNull { r -> r.path.matchEntire(path)?.let { r to it.groupValues.drop(1) } }
                val (route, groups) = matching.firstOrNull { it.first.method == ex.requestMethod }
                    ?: if (matching.isEmpty()) throw ApiError(404, "not_found", "接口不存在") else throw ApiError(405, "method_not_allowed", "请求方法不支持")
                route.run(Call(ex), groups)
            }
        } catch (e: ApiError) {
            json(buildJsonObject { put("error", e.code); put("message", e.message) }, e.status)
        } catch (e: Exception) {
            log("panel: ${ex.requestMethod} $path failed: $e")
            json(buildJsonObject { put("error", "internal"); put("message", "服务器内部错误") }, 500)
        }
        log("panel: ${ex.requestMethod} $path -> ${reply.status}")
        ex.responseHeaders.add("Content-Type", reply.type)
        ex.sendResponseHeaders(reply.status, reply.body.size.toLong().takeIf { it > 0 } ?: -1)
        ex.responseBody.write(reply.body)
    }

    // ── helpers ──
    private fun now() = clock()
    private fun key(site: String, email: String) = "$site/${email.trim().lowercase()}"
    private fun hex(bytes: Int) = ByteArray(bytes).also(random::nextBytes).joinToString("") { "%02x".format(it) }
    private fun json(v: JsonElement, status: Int = 200) = Reply(status, "application/json; charset=utf-8", v.toString().toByteArray())
    private fun ok() = json(buildJsonObject { put("ok", true) })
    private fun JsonObject.opt(name: String): String? = (this[name] as? JsonPrimitive)?.takeIf { it.isString }?.content?.takeIf { it.isNotBlank() }
    private fun JsonObject.req(name: String): String = opt(name) ?: throw ApiError(400, "bad_request", "请填写完整信息")
    private fun JsonObject.email(): String =
        req("email").trim().lowercase().also { if (!EMAIL.matches(it)) throw ApiError(400, "invalid_email", "邮箱格式不正确") }
    private fun cleanLang(s: String) = s.filter { it.isLetterOrDigit() || it == '-' }.take(20).ifEmpty { null }

    /** The site of [code]; a locked one only for the lookup. */
    private fun site(code: String, lookup: Boolean = false): SiteData {
        val site = sites[code.trim().lowercase()] ?: throw ApiError(404, "site_not_found", "识别码不存在，请检查后重试")
        if (site.locked && !lookup) throw ApiError(403, "site_locked", site.lockReason ?: "该站点暂不可用")
        return site
    }
    private val SiteData.key get() = code.trim().lowercase()

    private fun newSession(a: Account) = hex(16).also { sessions[it] = key(a.site, a.email) }
    private fun sessionReply(a: Account) = json(buildJsonObject { put("token", newSession(a)); put("email", a.email) })

    /** Uses up the mailed code of [email] for [purpose], or fails with code_invalid / code_expired. */
    private fun useCode(site: String, purpose: String, email: String, code: String) {
        val k = "$site/$purpose/$email"
        val (sent, expiresAt) = codes[k] ?: throw ApiError(400, "code_invalid", "验证码错误")
        if (sent != code.trim()) throw ApiError(400, "code_invalid", "验证码错误")
        codes.remove(k)
        if (now() >= expiresAt) throw ApiError(400, "code_expired", "验证码已过期，请重新获取")
    }

    // ── sites and accounts ──
    private fun colorJson(c: ColorSpec) = buildJsonObject { put("value", c.value); put("light", c.light); put("dark", c.dark) }

    private fun siteJson(s: SiteData) = buildJsonObject {
        put("code", s.key); put("locked", s.locked); put("lockReason", s.lockReason)
        put("name", s.name)
        putJsonObject("nameLocalized") { s.nameLocalized.forEach { (k, v) -> put(k, v) } }
        put("subtitle", s.subtitle); put("logo", s.logo)
        put("primaryColor", s.primaryColor?.let(::colorJson) ?: JsonNull)
        putJsonObject("themeColors") { s.themeColors.forEach { (k, v) -> put(k, colorJson(v)) } }
        put("themeMode", s.themeMode); put("allowPurchases", s.allowPurchases); put("degraded", s.degraded)
        putJsonObject("appConfig") {
            putJsonObject("panel") { put("url", "$baseUrl/panel/"); put("openMode", s.openMode) }
            putJsonObject("plugin") { put("uiBase", "$baseUrl/plugin/"); putJsonArray("pages") { s.pages.forEach { add(JsonPrimitive(it)) } } }
        }
    }

    private fun sendCode(site: SiteData, b: JsonObject): Reply {
        val email = b.email()
        val purpose = b.req("purpose")
        val exists = key(site.key, email) in accounts
        when (purpose) {
            "register" -> if (exists) throw ApiError(409, "email_registered", "该邮箱已注册，请直接登录")
            "reset" -> if (!exists) throw ApiError(404, "user_not_found", "账号不存在")
            else -> throw ApiError(400, "bad_request", "请求格式错误")
        }
        val code = "%06d".format(random.nextInt(1_000_000))
        codes["${site.key}/$purpose/$email"] = code to now() + CODE_MS
        log("mail to $email: code $code ($purpose)")
        return json(buildJsonObject { put("expiresIn", CODE_MS / 1000) })
    }

    private fun register(site: SiteData, b: JsonObject): Reply {
        val email = b.email()
        val password = b.req("password")
        val code = b.req("code")
        if (key(site.key, email) in accounts) throw ApiError(409, "email_registered", "该邮箱已注册，请直接登录")
        val inviter = b.opt("invite")?.trim()?.let { inv ->
            accounts.values.find { it.site == site.key && it.inviteCode.equals(inv, ignoreCase = true) }
                ?: throw ApiError(400, "invite_invalid", "邀请码无效")
        }
        useCode(site.key, "register", email, code)
        val account = Account(site.key, email, password, "免费体验", 0, 10L shl 30, now() / 1000 + 7 * 86_400L,
            hex(4).uppercase(), inviter?.email)
        accounts[key(site.key, email)] = account
        return sessionReply(account)
    }

    private fun login(site: SiteData, b: JsonObject): Reply {
        val account = accounts[key(site.key, b.req("username"))] ?: throw ApiError(404, "user_not_found", "账号不存在")
        if (account.password != b.req("password")) throw ApiError(403, "wrong_password", "密码错误")
        return sessionReply(account)
    }

    private fun reset(site: SiteData, b: JsonObject): Reply {
        val email = b.email()
        val code = b.req("code")
        val password = b.req("password")
        val account = accounts[key(site.key, email)] ?: throw ApiError(404, "user_not_found", "账号不存在")
        useCode(site.key, "reset", email, code)
        account.password = password
        return ok()
    }

    private fun accountInfo(a: Account) = json(buildJsonObject {
        put("email", a.email); put("site", a.site); put("plan", a.plan)
        put("usedBytes", a.usedBytes); put("totalBytes", a.totalBytes); put("expiresAt", a.expiresAt)
    })

    private fun deleteAccount(a: Account, b: JsonObject): Reply {
        if (a.password != b.req("password")) throw ApiError(403, "wrong_password", "密码错误")
        val k = key(a.site, a.email)
        accounts.remove(k)
        sessions.values.removeAll { it == k }
        tickets.values.removeAll { it.accountKey == k }
        return ok()
    }

    private fun subscription(a: Account) = json(buildJsonObject {
        val active = a.expiresAt > now() / 1000 && a.usedBytes < a.totalBytes
        putJsonArray("outbounds") {
            if (active) for (n in nodes) addJsonObject {
                put("type", n.data.type); put("tag", n.data.tag); put("server", n.address); put("server_port", n.port)
                n.data.fields.forEach { (k, v) -> put(k, v) }
            }
        }
    })

    // ── tickets and pages ──
    private fun mint(a: Account, page: String?, plugin: Boolean, once: Boolean) =
        hex(16).also { tickets[it] = Ticket(key(a.site, a.email), page, plugin, once, now() + TICKET_MS) }

    private fun panelTicket(a: Account, b: JsonObject): Reply {
        val page = b.opt("page")
        if (page != null && page !in sites.getValue(a.site).pages) throw ApiError(404, "page_not_found", "页面不存在")
        val params = listOfNotNull(b.opt("theme")?.takeIf { it == "light" || it == "dark" }?.let { "theme=$it" },
            b.opt("locale")?.let(::cleanLang)?.let { "lang=$it" })
        val target = if (page == null) "$baseUrl/panel/" else "$baseUrl/plugin/$page"
        val inApp = mint(a, page, plugin = false, once = false)
        val browser = mint(a, page, plugin = false, once = true)
        return json(buildJsonObject {
            put("ticket", inApp)
            put("url", target + "?" + (listOf("ticket=$inApp") + params + "embed=1").joinToString("&"))
            put("browserUrl", target + "?" + (listOf("ticket=$browser") + params).joinToString("&"))
            put("expiresAt", tickets.getValue(inApp).expiresAt / 1000)
        })
    }

    private fun pluginTicket(a: Account): Reply {
        val t = mint(a, null, plugin = true, once = false)
        return json(buildJsonObject {
            put("ticket", t); put("url", "$baseUrl/plugin/?ticket=$t"); put("browserUrl", JsonNull)
            put("expiresAt", tickets.getValue(t).expiresAt / 1000)
        })
    }

    /** Serves the panel ([page] null), the plugin index ("") or a plugin page, if the ticket allows it. */
    private fun page(c: Call, page: String?): Reply {
        val lang = c.query["lang"]?.let(::cleanLang) ?: "zh-Hans"
        val theme = c.query["theme"]?.takeIf { it == "light" || it == "dark" }
        fun refuse(status: Int) = Reply(status, "text/html; charset=utf-8", PanelPages.error(status, lang, theme ?: "light").toByteArray())
        val id = c.query["ticket"] ?: return refuse(403)
        val ticket = tickets[id] ?: return refuse(403)
        if (now() >= ticket.expiresAt) { tickets.remove(id); return refuse(403) }
        val allowed = when (page) { null -> !ticket.plugin && ticket.page == null; "" -> ticket.plugin; else -> ticket.plugin || ticket.page == page }
        if (!allowed) return refuse(403)
        val account = accounts[ticket.accountKey] ?: return refuse(403)
        val site = sites.getValue(account.site)
        if (!page.isNullOrEmpty() && page !in site.pages) return refuse(404)
        if (ticket.once) tickets.remove(id)
        val invited = accounts.values.count { it.site == account.site && it.invitedBy == account.email }
        val view = PageView(site, account, invited, notices(), lang, theme ?: site.themeMode ?: "light", c.query["embed"] == "1")
        return Reply(200, "text/html; charset=utf-8", PanelPages.render(view, page?.ifEmpty { "home" } ?: "panel", id).toByteArray())
    }

    // ── notices, pairing, update, rule sets ──
    private fun notices() = data.notices.map { (startedAt - it.ageHours * 3600L) to it }

    private fun noticeSummary() = json(buildJsonObject {
        put("latestAt", notices().maxOfOrNull { it.first }); put("count", data.notices.size)
    })

    private fun startPairing(): Reply {
        val id = hex(16)
        val p = Pairing("anynetgo://pair?key=${hex(16)}", now() + PAIRING_MS)
        pairings[id] = p
        return json(buildJsonObject { put("id", id); put("payload", p.payload); put("expiresAt", p.expiresAt / 1000); put("pollInterval", 2) })
    }

    private fun pollPairing(id: String): Reply {
        val p = pairings[id] ?: throw ApiError(404, "not_found", "配对会话不存在")
        val status = when {
            p.token != null -> "approved".also { pairings.remove(id) }
            now() >= p.expiresAt -> "expired"
            else -> "waiting"
        }
        return json(buildJsonObject { put("status", status); put("token", p.token); put("email", p.account?.email); put("site", p.account?.site) })
    }

    private fun approvePairing(a: Account, b: JsonObject): Reply {
        val payload = b.req("payload").trim()
        val p = pairings.values.find { it.payload == payload } ?: throw ApiError(400, "pairing_invalid", "二维码无效")
        if (p.token != null) throw ApiError(400, "pairing_invalid", "该二维码已被使用")
        if (now() >= p.expiresAt) throw ApiError(410, "pairing_expired", "二维码已过期，请在新设备上刷新")
        p.token = newSession(a)
        p.account = a
        return ok()
    }

    private val releaseFile get() = "anynetgo-desktop-${data.update.version}.zip"

    private fun update() = json(buildJsonObject {
        put("platform", "desktop"); put("version", data.update.version); put("notes", data.update.notes)
        put("url", "$baseUrl/download/$releaseFile"); put("mandatory", data.update.mandatory)
    })

    /** The release archive: a zip holding the version and its notes. */
    private fun download(name: String): Reply {
        if (name != releaseFile) throw ApiError(404, "not_found", "文件不存在")
        val zip = ByteArrayOutputStream().also { out ->
            ZipOutputStream(out).use { it.putNextEntry(ZipEntry("README.txt")); it.write("${data.update.version}\n${data.update.notes}\n".toByteArray()) }
        }
        return Reply(200, "application/zip", zip.toByteArray())
    }

    private fun ruleIndex() = json(buildJsonObject {
        put("updatedAt", startedAt)
        putJsonArray("ruleSets") {
            ruleSets.forEach { (tag, bytes) ->
                addJsonObject {
                    put("tag", tag); put("type", tag.substringBefore('-')); put("format", "source")
                    put("url", "$baseUrl/rules/$tag.json"); put("size", bytes.size)
                }
            }
        }
    })
}

/** `panel <port> [data.json]`: serves on 127.0.0.1:<port> until killed. */
fun main(args: Array<String>) {
    val port = args.getOrNull(0)?.toIntOrNull() ?: run { System.err.println("usage: panel <port> [data.json]"); exitProcess(2) }
    val data = args.getOrNull(1)?.let { JSON.decodeFromString(PanelData.serializer(), File(it).readText()) } ?: PanelData()
    val server = PanelServer(port, data = data)
    server.start()
    Runtime.getRuntime().addShutdownHook(Thread { server.stop() })
    println("panel stand-in on ${server.baseUrl}")
}
