/*
 * Calls the app's JSON backend over OkHttp and keeps the login session those calls need in
 * SecureStore under "session". epoch counts each session replacement or clear, so work started
 * under an older login can detect it and stop. Public calls pass through authorized, which takes a
 * token from access under refreshLock and retries once after refreshing. request builds the call,
 * suspends in await and turns the reply into data or an ApiError in unpack.
 */
package com.galtanix.app

import com.galtanix.app.analytics.AppAnalytics
import java.io.IOException
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.json.JSONArray
import org.json.JSONObject

class Api(private val store: SecureStore) {
    @Volatile
    private var epoch = 0L

    val sessionRevision: Long get() = epoch

    @Volatile
    var account: Account? = null
        private set
    /**
     * With retries and redirects off, a dropped connection surfaces as an IOException, and a 3xx
     * reply reaches unpack as an error such as HTTP_302.
     */
    internal val http = OkHttpClient.Builder()
        .connectTimeout(20, TimeUnit.SECONDS)
        .readTimeout(310, TimeUnit.SECONDS)
        .callTimeout(330, TimeUnit.SECONDS)
        .retryOnConnectionFailure(false)
        .followRedirects(false)
        .followSslRedirects(false)
        .build()
    /**
     * Serializes refreshes: a second caller of access waits, then sees the token the first one
     * saved.
     */
    private val refreshLock = Mutex()

    fun hasSession() = store.contains("session")
    fun cachedAccount() = store.read("session")?.optJSONObject("account")?.let(Account::from)
    /**
     * The key holds BASE and the account id, so each server and account keeps its own pending
     * action; no loaded account means null.
     */
    fun pending(): PendingAction? {
        val owner = account?.id ?: return null
        val value = store.read("pending:$BASE:$owner") ?: return null
        val parsed = PendingAction.from(value) ?: return null
        if (parsed.owner != owner) {
            throw ApiError(
                "TOKEN_STORAGE",
                "Не совпадает владелец сохранённого запроса.",
            )
        }
        return parsed
    }

    fun savePending(p: PendingAction) {
        checkOwner(p.owner)
        store.write("pending:$BASE:${p.owner}", p.json())
    }

    fun clearPending(owner: String) {
        checkOwner(owner)
        store.remove("pending:$BASE:$owner")
    }

    fun checkOwner(owner: String) {
        if (owner.isBlank() || account?.id != owner) throw CancellationException("Account changed")
    }

    private fun saveSession(data: JSONObject, keepAccount: Boolean = true) {
        // getString throws JSONException if either token is missing, so such a reply leaves the
        // stored session unchanged.
        data.getString("access_token")
        data.getString("refresh_token")
        val old = if (keepAccount) store.read("session") else null
        // Example: expires_in 3600 read at time T stores T + 3 600 000 ms.
        val value = data.copyJson().put(
            "expires_at_ms",
            System.currentTimeMillis() + data.getLong("expires_in") * 1000,
        )
        // A refresh reply may lack the account; the previous one is carried over so account stays
        // set.
        if (keepAccount && value.optJSONObject("account") == null) {
            old?.optJSONObject("account")?.let { value.put("account", it) }
        }
        store.write("session", value)
        account = value.optJSONObject("account")?.let(Account::from)
        AppAnalytics.identify(account)
    }

    suspend fun applySession(data: JSONObject) {
        refreshLock.withLock {
            // Bumping epoch first makes calls started under the previous session abort;
            // keepAccount is false so the old account is not copied into the new login.
            epoch++
            saveSession(data, keepAccount = false)
        }
        if (account == null) refreshAccount()
        AppAnalytics.requestSync(this)
    }

    suspend fun clearSession() {
        refreshLock.withLock {
            epoch++
            store.remove("session")
            account = null
            AppAnalytics.identify(null)
        }
    }

    suspend fun bootstrap(): Account {
        // The cached account is loaded first so pending and checkOwner work before the network
        // answers.
        account = cachedAccount()
        AppAnalytics.identify(account)
        refreshAccount()
        AppAnalytics.requestSync(this)
        return account ?: throw ApiError("SESSION_MISSING", "Войдите в аккаунт.")
    }

    // Refreshes when the rejected token is still the stored one, or when no token was rejected and the stored one is about to expire.
    suspend fun access(rejected: String? = null): String = refreshLock.withLock {
        val session = store.read("session") ?: throw ApiError("SESSION_MISSING", "Войдите в аккаунт.")
        val token = session.text("access_token")
        // optLong gives 0 for a missing expires_at_ms, so such a session always refreshes.
        // Example: expiry at T and clock at T minus 20 000 ms is inside the 30 s margin, so it
        // refreshes.
        val needsRefresh = rejected?.let { token == it } ?: (System.currentTimeMillis() >= session.optLong("expires_at_ms") - 30_000)
        if (!needsRefresh) return token
        // Calls request directly, because going through authorized would call access again and
        // wait forever on this non-reentrant Mutex.
        val data = request("/api/v1/auth/refresh", obj("refresh_token" to session.getString("refresh_token")))
        saveSession(data)
        data.getString("access_token")
    }

    suspend fun auth(path: String, body: JSONObject = obj(), authenticated: Boolean = false, method: String = "POST"): JSONObject {
        if (!authenticated) return request("/api/v1/auth/$path", body, method = method)
        return authorized { request("/api/v1/auth/$path", body, it, method) }
    }

    suspend fun refreshAccount() {
        // Captured before the network call; if the session changes while me is in flight, the
        // reply is dropped instead of being written into another login's session.
        val generation = epoch
        val account = auth("me", authenticated = true, method = "GET")
        refreshLock.withLock {
            if (generation != epoch) throw CancellationException("Account changed")
            val session = store.read("session") ?: throw CancellationException()
            store.write("session", session.put("account", account))
            this.account = Account.from(account)
            AppAnalytics.identify(this.account)
        }
    }

    suspend fun logout() {
        val refresh = store.read("session")?.text("refresh_token")
        // Server logout runs only with a refresh token; finally clears the local session even when
        // that call fails, and the failure still propagates.
        try {
            if (!refresh.isNullOrBlank()) auth("logout", obj("refresh_token" to refresh))
        } finally {
            clearSession()
        }
    }

    suspend fun action(name: String, payload: JSONObject = obj()): JSONObject {
        val data = authorized { request("/api/v1/action", obj("action" to name, "payload" to payload), it) }
        if (name == "goal.choose" || name == "task.complete") AppAnalytics.requestSync(this)
        return data
    }

    suspend fun mobile(path: String, body: JSONObject = obj(), method: String = "GET") =
        authorized { request("/api/v1/mobile/$path", body, it, method = method) }

    suspend fun health() = withContext(Dispatchers.IO) {
        val call = http.newCall(build("/health", obj(), null, "GET"))
        // Overrides the 330 s call timeout; the body is parsed as plain JSON, not through unpack's
        // envelope.
        call.timeout().timeout(15, TimeUnit.SECONDS)
        val response = call.await()
        response.use { http ->
            if (!http.isSuccessful) throw ApiError("HEALTH", "Не удалось проверить обновление.")
            JSONObject(http.body?.string().orEmpty())
        }
    }

    suspend fun analyticsClaim(installationId: String, acknowledgedIds: Set<String>): JSONObject = authorized {
        request(
            "/api/v1/mobile/analytics/claim",
            obj("installation_id" to installationId, "limit" to 50, "acknowledged_ids" to JSONArray(acknowledgedIds.toList())),
            it,
        )
    }

    // Runs the block with a valid token and retries once with a refreshed token on an auth error; aborts if the session changed meanwhile.
    private suspend fun <T> authorized(block: suspend (String) -> T): T {
        val generation = epoch
        var token = access()
        // A refresh that finished after the session was replaced would yield a token of the old
        // login.
        if (generation != epoch) throw CancellationException("Account changed")
        return try {
            block(token)
        } catch (error: ApiError) {
            // Other errors, NETWORK included, are rethrown without retry.
            if (error.code !in setOf("UNAUTHORIZED", "INVALID_TOKEN", "HTTP_401")) throw error
            if (epoch != generation) throw CancellationException()
            // Passing the rejected token refreshes only if no other caller already replaced it;
            // otherwise the newer stored token comes back.
            token = access(token)
            if (epoch != generation) throw CancellationException("Account changed")
            block(token)
        }.also { if (generation != epoch) throw CancellationException() }
    }

    internal fun build(path: String, body: JSONObject, token: String?, method: String): Request =
        Request.Builder().url(BASE + path)
            .header("Accept", "application/json").apply {
                if (token != null) header("Authorization", "Bearer $token")
                // GET ignores body; every other method sends it as JSON, even when it is an empty
                // object.
                if (method == "GET") get() else method(
                    method,
                    body.toString().toRequestBody("application/json; charset=utf-8".toMediaType()),
                )
            }.build()

    internal suspend fun Call.await(): Response = suspendCancellableCoroutine { value ->
        value.invokeOnCancellation { cancel() }
        enqueue(object : Callback {
            override fun onFailure(call: Call, error: IOException) {
                if (!value.isCancelled) value.resumeWithException(error)
            }

            override fun onResponse(call: Call, response: Response) {
                // If the coroutine is cancelled before delivery, the response is closed so its
                // connection is released.
                value.resume(response) { _, _, _ -> response.close() }
            }
        })
    }

    internal fun unpack(raw: String, status: Int): JSONObject {
        val value = runCatching { JSONObject(raw) }.getOrNull()
        // A 401 with its own error_code, such as INVALID_TOKEN, skips this and keeps that code.
        if (status == 401 && value?.text("error_code").isNullOrBlank()) {
            throw ApiError("UNAUTHORIZED", "Сессия истекла. Войдите заново.")
        }
        // Success needs both the status field and a 2xx code; a reply without data yields an empty
        // object.
        if (value?.text("status") == "success" && status in 200..299) return value.optJSONObject("data") ?: obj()
        // A 422 with no field issues falls through to the generic error.
        val fields = if (status == 422) AuthSchemaIssues.from(value) else emptyMap()
        if (fields.isNotEmpty()) throw ApiError("VALIDATION_ERROR", "Проверьте введённые данные.", fields)
        // A non-JSON body leaves value null, so a 500 HTML page becomes HTTP_500 with the generic
        // message.
        throw ApiError(
            value?.text("error_code")?.takeIf { it.isNotBlank() } ?: "HTTP_$status",
            value?.text("message")?.takeIf { it.isNotBlank() } ?: "Сервер вернул ошибку $status. Попробуйте позднее.",
        )
    }

    internal suspend fun request(path: String, body: JSONObject, token: String? = null, method: String = "POST"): JSONObject {
        val call = http.newCall(build(path, body, token, method))
        // The 30 s cap applies to auth endpoints and the analytics claim; all others keep 330 s.
        if (path.startsWith("/api/v1/auth/") || path == "/api/v1/mobile/analytics/claim") {
            call.timeout().timeout(30, TimeUnit.SECONDS)
        }
        return withContext(Dispatchers.IO) {
            try {
                val response = call.await()
                response.use { unpack(it.body?.string().orEmpty(), it.code) }
            } catch (error: IOException) {
                throw ApiError("NETWORK", "Нет связи с сервером. Проверьте интернет.")
            }
        }
    }

    /**
     * coroutineScope waits for any coroutines streamChat launches; on an auth error the whole
     * stream runs again with a new token.
     */
    suspend fun stream(payload: JSONObject, event: suspend (String, JSONObject) -> Unit): JSONObject = authorized { token ->
        coroutineScope { streamChat(this@Api, payload, token, event) }
    }

    companion object {
        val BASE: String = BuildConfig.API_BASE
    }
}
