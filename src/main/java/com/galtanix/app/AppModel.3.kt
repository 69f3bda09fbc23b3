package com.galtanix.app

import android.app.Application
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.launch
import kotlin.coroutines.coroutineContext
import org.json.JSONObject

/*
 * Application state behind the screens: service calls and multi-step user flows
 * such as sign-in and MFA live in AppModel.
 */
class AppModel(application: Application) : AndroidViewModel(application) {
    val api = Api(application, BuildConfig.API_BASE)
    private val manifestUrl = cleanBase(BuildConfig.API_BASE) + "/android/latest.json"
    val updates = AppUpdates(application, api.okHttp(), manifestUrl, BuildConfig.VERSION_CODE)
    private val billing = BillingController(application, api)
    private val authentication = AuthenticationFlow(application, api)
    val endSession = AppEvent()
    var route by mutableStateOf("launch"); private set
    var authMode by mutableStateOf("login")
    var account by mutableStateOf<Account?>(null); private set
    var data by mutableStateOf(Data())
    var activeDialogId by mutableStateOf<String?>(null)
    var busy by mutableStateOf<String?>(null); internal set
    var error by mutableStateOf<String?>(null)
    var balanceBlocked by mutableStateOf(false)
    var canRetry by mutableStateOf(false); internal set
    var mfaToken: String? = null; private set
    private var operation: Job? = null
    private var chatJob: Job? = null
    private var retry: (() -> Unit)? = null

    internal suspend fun fail(exception: Exception) {
        // A cancelled operation ends quietly and leaves any earlier error message as it was.
        if (exception is CancellationException) return
        val apiError = exception as? ApiError
        error = apiError?.message ?: "Не удалось выполнить запрос. Проверьте соединение и повторите."
        if (apiError?.code in setOf(
                "SESSION_MISSING", "INVALID_REFRESH", "ACCOUNT_DISABLED", "INVALID_REFRESH_TOKEN",
                "REFRESH_REUSED", "REFRESH_EXPIRED", "UNAUTHORIZED", "INVALID_TOKEN"
            )
        ) {
            // The chat job cannot wait for itself, so only other callers cancel it
            if (coroutineContext[Job] != chatJob) chatJob?.cancelAndJoin(); api.clearSession(); clearUserState(); route = "auth"; authMode = "login"
        }
        if (apiError?.code == "PLAN_LIMIT") billing.open("subscriptions")
        // This replaces the message set above, so the balance block is shown instead of an error.
        if (apiError?.code == "INSUFFICIENT_TOKENS") { balanceBlocked = true; error = null }
    }

    private fun run(message: String, retryable: Boolean = false, block: suspend () -> Unit) {
        // A call made while another operation runs is dropped, not queued.
        if (busy != null) return
        error = null; busy = message; canRetry = retryable
        // Retrying runs the same block with the same label. Non-retryable runs clear it, so
        // retryOperation then does nothing.
        retry = if (retryable) ({ run(message, true, block) }) else null
        operation = viewModelScope.launch {
            // Cancellation is rethrown so the coroutine ends as cancelled; finally still clears
            // busy.
            try { block() }
            catch (cancelled: CancellationException) { throw cancelled }
            catch (exception: ApiError) { fail(exception) }
            catch (exception: Exception) { fail(exception) }
            finally { busy = null }
        }
    }

    fun retryOperation() { retry?.invoke() }

    fun bootstrap() = run("Проверяем ваш прогресс", retryable = true) {
        updates.check()
        // Without a stored session there is nothing to restore, but the update check above still
        // runs.
        if (!api.hasSession()) { route = "welcome"; return@run }
        try { account = api.bootstrap(); gate() }
        catch (exception: ApiError) {
            // Session errors sign out without calling fail, so no error is shown. Any other error
            // rethrows so fail reports it and retry is offered.
            if (exception.code !in setOf(
                    "SESSION_MISSING", "UNAUTHORIZED", "INVALID_TOKEN", "REFRESH_EXPIRED",
                    "INVALID_REFRESH", "ACCOUNT_DISABLED", "INVALID_REFRESH_TOKEN", "REFRESH_REUSED"
                )
            ) { route = "connection"; throw exception }
            api.clearSession(); clearUserState(); route = "welcome"
        } catch (exception: Exception) { route = "connection"; throw exception }
    }
    /**
     * Drops any pending MFA token so a new login never reuses it.
     */
    fun showAuth(mode: String) { authMode = mode; mfaToken = null; error = null; authentication.beginMode(mode); route = "auth" }
    fun authenticate(login: String, email: String, username: String, password: String, promo: String) = run("Входим в аккаунт") {
        // A blank username or promo is sent as null rather than an empty string.
        val response = if (authMode == "register") api.auth("register", obj(
            "email" to email.trim(), "password" to password,
            "username" to username.trim().takeIf(String::isNotEmpty), "promo_code" to promo.trim().takeIf(String::isNotEmpty)
        )) else api.auth("login", obj("login" to login.trim(), "password" to password))
        if (response.optBoolean("mfa_required")) { mfaToken = response.getString("mfa_token"); route = "mfa" } else acceptLogin(response)
    }
    fun mfa(code: String, recovery: Boolean) = run("Проверяем код") {
        val key = if (recovery) "recovery_code" else "code"
        val response = api.auth("login/totp", obj("mfa_token" to mfaToken, key to code.trim()))
        // Cleared only after the call succeeds, so a wrong code keeps the token for another
        // attempt.
        mfaToken = null
        acceptLogin(response)
    }
    private suspend fun acceptLogin(response: JSONObject) = acceptAuthenticated(response)

}
