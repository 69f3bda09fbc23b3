// Stand-in for the app's backend, which can't be had here (see README, stubs/).
// A small in-memory server on the JDK's com.sun.net.httpserver that answers the calls the app
// makes, with the envelopes the app parses. The AI model behind interview
// questions, summaries, goal options, roadmaps, chat replies and task explanations can't be had
// either: their text is derived from the user's own input. Payment can't be had: orders stay
// unpaid unless a test marks one paid through /stub/orders/{id}/paid.
//
// Start on its own: mvn -q -DskipTests test-compile exec:exec@backend  (port: -Dgaltanix.stub.port)
package com.galtanix.stub

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject

class StubError(val status: Int, val code: String, message: String) : Exception(message)

/** Settings read from system properties, so tests and the start command can set them. */
data class StubSettings(
    val accessTtlSeconds: Long = System.getProperty("galtanix.stub.access_ttl", "3600").toLong(),
    val resendAfterSeconds: Int = System.getProperty("galtanix.stub.resend_after", "60").toInt(),
    val latestVersion: String = System.getProperty("galtanix.stub.latest_version", "3.0"),
    val latestVersionCode: Long = System.getProperty("galtanix.stub.latest_version_code", "9").toLong(),
)

class Backend(var settings: StubSettings = StubSettings()) {
    private var server: HttpServer? = null
    val lock = Any()
    val auth = AuthService(this)
    val interviews = InterviewService(this)
    val plans = PlanService(this)
    val tokens = TokenService(this)
    val commerce = CommerceService(this)
    var port = 0
        private set
    val url get() = "http://127.0.0.1:$port"

    /** Binds 127.0.0.1 at the given port (0 picks a free one, then restarts reuse it). State is kept across stop and start. */
    fun start(requested: Int = port): Backend {
        if (server != null) return this
        val http = HttpServer.create(InetSocketAddress("127.0.0.1", requested), 64)
        http.executor = Executors.newCachedThreadPool()
        http.createContext("/") { exchange -> try { handle(exchange) } finally { exchange.close() } }
        http.start()
        server = http
        port = http.address.port
        return this
    }

    fun stop() {
        server?.stop(0)
        server = null
    }

    private fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.rawPath
        val query = parseQuery(exchange.requestURI.rawQuery)
        val raw = exchange.requestBody.readBytes().toString(Charsets.UTF_8)
        val body = if (raw.isBlank()) JSONObject() else runCatching { JSONObject(raw) }.getOrElse { JSONObject() }
        val token = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")?.trim()
        try {
            when {
                path == "/health" -> send(exchange, 200, commerce.health())
                path == "/api/v1/chat/stream" -> tokens.stream(exchange, auth.require(token), body.optJSONObject("payload") ?: JSONObject())
                path.startsWith("/api/v1/auth/") -> ok(exchange, auth.handle(path.removePrefix("/api/v1/auth/"), exchange.requestMethod, body, token))
                path == "/api/v1/action" -> ok(exchange, action(auth.require(token), body.optString("action"), body.optJSONObject("payload") ?: JSONObject()))
                path.startsWith("/api/v1/mobile/") -> ok(exchange, commerce.mobile(auth.require(token), path.removePrefix("/api/v1/mobile/"), query, exchange.requestMethod, body))
                path.startsWith("/stub/") -> ok(exchange, stubRoute(path.removePrefix("/stub/"), query, body))
                else -> throw StubError(404, "NOT_FOUND", "Нет такого адреса.")
            }
        } catch (error: StubError) {
            val value = JSONObject().put("status", "error").put("message", error.message)
            if (error.code.isNotEmpty()) value.put("error_code", error.code)
            send(exchange, error.status, value)
        } catch (error: Exception) {
            send(exchange, 500, JSONObject().put("status", "error").put("error_code", "INTERNAL").put("message", "Внутренняя ошибка: ${error.message}"))
        }
    }

    fun action(account: Account, name: String, payload: JSONObject): JSONObject = when {
        name.startsWith("personalization.") || name.startsWith("goal_interview.") -> interviews.handle(account, name, payload)
        name.startsWith("tokens.") || name == "chat.history" || name == "chat.send" || name == "task.explain" -> tokens.handle(account, name, payload)
        else -> plans.handle(account, name, payload)
    }

    private fun stubRoute(path: String, query: Map<String, String>, body: JSONObject): JSONObject = synchronized(lock) {
        when {
            path == "mail" -> JSONObject().put("email", query["email"]).put("code", auth.mailbox[query["email"].orEmpty().lowercase()] ?: JSONObject.NULL)
            path.startsWith("orders/") && path.endsWith("/paid") -> commerce.markPaid(path.removePrefix("orders/").removeSuffix("/paid"))
            path == "subscription/end" -> plans.endSubscription(auth.byEmail(query["email"].orEmpty()))
            path == "analytics/queue" -> commerce.queueEvent(auth.byEmail(body.optString("email")), body.optString("name"), body.optJSONObject("parameters") ?: JSONObject())
            path == "analytics" -> commerce.analytics(auth.byEmail(query["email"].orEmpty()))
            path == "devices" -> JSONObject().put("devices", JSONArray(commerce.devices.map { (id, value) -> JSONObject(value.toString()).put("installation_id", id) }))
            else -> throw StubError(404, "NOT_FOUND", "Нет такого адреса.")
        }
    }

    private fun ok(exchange: HttpExchange, data: JSONObject) = send(exchange, 200, JSONObject().put("status", "success").put("data", data))

    fun send(exchange: HttpExchange, status: Int, value: JSONObject) {
        val bytes = value.toString().toByteArray(Charsets.UTF_8)
        exchange.responseHeaders.set("Content-Type", "application/json; charset=utf-8")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }

    private fun parseQuery(raw: String?): Map<String, String> = raw.orEmpty().split('&').filter { '=' in it }
        .associate { URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8") }

    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            val backend = Backend().start(System.getProperty("galtanix.stub.port", "8787").toInt())
            println("backend stand-in: ${backend.url}")
        }
    }
}

fun JSONObject.string(key: String): String = if (isNull(key)) "" else optString(key)
fun JSONArray?.strings(): List<String> = (0 until (this?.length() ?: 0)).map { this!!.optString(it) }
fun JSONArray?.jsonObjects(): List<JSONObject> = (0 until (this?.length() ?: 0)).mapNotNull { this!!.optJSONObject(it) }
fun bad(code: String, message: String, status: Int = 400): Nothing = throw StubError(status, code, message)
