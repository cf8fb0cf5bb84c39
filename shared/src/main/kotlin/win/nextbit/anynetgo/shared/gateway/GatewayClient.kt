package win.nextbit.anynetgo.shared.gateway

import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.time.Duration
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.net.URLEncoder
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import win.nextbit.anynetgo.shared.model.AccountInfo

/**
 * A failed gateway call: the HTTP [status] (0 when the gateway could not be reached), the
 * protocol's error [code], and the zh [message] to show.
 */
class GatewayException(val status: Int, val code: String, message: String) : Exception(message)

/**
 * Client of the operator gateway/panel API at [baseUrl] (JSON over HTTP; the protocol is documented
 * at the top of the panel stand-in, `stubs/.../panel/PanelServer.kt`).
 */
class GatewayClient(val baseUrl: String) {
    private val http = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).build()

    /** The UI locale, sent as `Accept-Language` so server messages follow it; null sends none. */
    @Volatile var locale: String? = null

    /** The signed-in account's node subscription, as sing-box style JSON. */
    suspend fun subscription(token: String): String = call("GET", "/api/v1/subscription", token = token)

    /** Looks up site [code]: branding, app config, lock state. */
    suspend fun site(code: String): SiteConfig = send("GET", "/api/v1/sites/${seg(code)}")

    /** Mails an e-mail code; [purpose] is "register" or "reset". */
    suspend fun sendEmailCode(site: String, email: String, purpose: String) {
        exec("POST", "/api/v1/sites/${seg(site)}/email-code") { put("email", email); put("purpose", purpose) }
    }

    suspend fun register(site: String, email: String, password: String, code: String, invite: String?): GatewaySession =
        send("POST", "/api/v1/sites/${seg(site)}/register") {
            put("email", email); put("password", password); put("code", code); put("invite", invite)
        }

    suspend fun login(site: String, username: String, password: String): GatewaySession =
        send("POST", "/api/v1/sites/${seg(site)}/login") { put("username", username); put("password", password) }

    /** Sets a new [password] with the mailed reset [code]. */
    suspend fun resetPassword(site: String, email: String, code: String, password: String) {
        exec("POST", "/api/v1/sites/${seg(site)}/password-reset") { put("email", email); put("code", code); put("password", password) }
    }

    /** Revokes [token]. */
    suspend fun logout(token: String) = exec("POST", "/api/v1/logout", token)

    suspend fun account(token: String): AccountInfo =
        send<AccountReply>("GET", "/api/v1/account", token).let { AccountInfo(it.email, it.plan, it.usedBytes, it.totalBytes, it.expiresAt) }

    /** Deletes the signed-in account; the current [password] confirms it. */
    suspend fun deleteAccount(token: String, password: String) {
        exec("POST", "/api/v1/account/delete", token) { put("password", password) }
    }

    /** Starts pairing a signed-out device (no site: the approving device's is taken): the QR payload and the id to poll. */
    suspend fun startPairing(): PairingSession = send("POST", "/api/v1/pairing")

    suspend fun pollPairing(id: String): PairingPoll = send("GET", "/api/v1/pairing/${seg(id)}")

    /** Approves the pairing whose QR [payload] the signed-in device ([token]) scanned. */
    suspend fun approvePairing(token: String, payload: String) {
        exec("POST", "/api/v1/pairing/approve", token) { put("payload", payload) }
    }

    /** A panel ticket for plugin page [page] (null = the panel root), its URL carrying [theme] and [locale]. */
    suspend fun panelTicket(token: String, page: String?, theme: String?, locale: String?): PanelTicket =
        send("POST", "/api/v1/tickets/panel", token) { put("page", page); put("theme", theme); put("locale", locale) }

    /** A plugin ticket: opens every plugin page of the site until it expires. */
    suspend fun pluginTicket(token: String): String = send<TicketReply>("POST", "/api/v1/tickets/plugin", token).ticket

    suspend fun noticeSummary(token: String): NoticeSummary = send("GET", "/api/v1/notices/summary", token)

    /** The latest release in the update feed. */
    suspend fun latestRelease(): ReleaseInfo = send("GET", "/api/v1/update")

    /** Downloads [url] (rule sets, the country database, …); a non-2xx answer fails. */
    suspend fun fetch(url: String): ByteArray = withContext(Dispatchers.IO) {
        val response = try {
            http.send(HttpRequest.newBuilder(URI(url)).timeout(TIMEOUT).build(), HttpResponse.BodyHandlers.ofByteArray())
        } catch (e: Exception) {
            throw GatewayException(0, "unreachable", "网络连接失败")
        }
        if (response.statusCode() !in 200..299) throw GatewayException(response.statusCode(), "http", "下载失败")
        response.body()
    }

    /** One API call: [body] is a JSON document or null; answers the response body or throws [GatewayException]. */
    internal suspend fun call(method: String, path: String, body: String? = null, token: String? = null): String =
        withContext(Dispatchers.IO) {
            val request = HttpRequest.newBuilder(URI(baseUrl.trimEnd('/') + path)).timeout(TIMEOUT)
                .header("Content-Type", "application/json")
                .apply { if (token != null) header("Authorization", "Bearer $token") }
                .apply { locale?.let { header("Accept-Language", it) } }
                .method(method, body?.let { HttpRequest.BodyPublishers.ofString(it) } ?: HttpRequest.BodyPublishers.noBody())
                .build()
            val response = try {
                http.send(request, HttpResponse.BodyHandlers.ofString())
            } catch (e: Exception) {
                throw GatewayException(0, "unreachable", "网络连接失败")
            }
            if (response.statusCode() in 200..299) return@withContext response.body()
            val error = runCatching { Json.parseToJsonElement(response.body()).jsonObject }.getOrNull()
            throw GatewayException(
                response.statusCode(),
                error?.get("error")?.jsonPrimitive?.content ?: "http",
                error?.get("message")?.jsonPrimitive?.content ?: "请求失败 (${response.statusCode()})",
            )
        }

    /** [call] with a JSON object built by [body] (none when null), its answer decoded as [T]. */
    private suspend inline fun <reified T> send(
        method: String, path: String, token: String? = null, noinline body: (JsonObjectBuilder.() -> Unit)? = null,
    ): T {
        val answer = call(method, path, body?.let { buildJsonObject(it).toString() }, token)
        return try {
            JSON.decodeFromString<T>(answer)
        } catch (e: SerializationException) {
            throw GatewayException(502, "bad_response", "服务器响应异常")
        } catch (e: IllegalArgumentException) {
            throw GatewayException(502, "bad_response", "服务器响应异常")
        }
    }

    /** [call] with a JSON object built by [body], its answer ignored. */
    private suspend fun exec(method: String, path: String, token: String? = null, body: (JsonObjectBuilder.() -> Unit)? = null) {
        call(method, path, body?.let { buildJsonObject(it).toString() }, token)
    }

    private fun seg(value: String) = URLEncoder.encode(value.trim(), Charsets.UTF_8).replace("+", "%20")

    private companion object {
        val TIMEOUT: Duration = Duration.ofSeconds(15)
        val JSON = Json { ignoreUnknownKeys = true }
    }
}
