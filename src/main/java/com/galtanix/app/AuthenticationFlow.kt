/*
 * Holds the Compose state behind sign-in, registration with an e-mailed code, two-factor login and
 * password recovery. Every network action first validates input locally, then goes through
 * request, which sets busy, captures the generation counter and the API session revision, and runs
 * the call via vm.perform. After each awaited call, ensureCurrent rechecks those values, so a
 * reply that arrives after the screen changed is dropped. Registration moves from the form to a
 * code challenge to a session, and login may stop at an MFA step first. Password reset advances
 * through resetPhase 0 to 3, and clearSecrets and clearReset wipe sensitive fields between steps.
 */
package com.galtanix.app

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import java.util.concurrent.CancellationException

import org.json.JSONObject

class AuthenticationFlow(private val vm: AppModel) {
    /**
     * Holds either "login" or "register". Outside beginMode it is also set by a completed
     * registration, finishReset and reset.
     */
    var mode by mutableStateOf("login")
        private set
    val isRegister: Boolean get() = mode == "register"
    var login by mutableStateOf("")
    var email by mutableStateOf("")
    var password by mutableStateOf("")
    var promo by mutableStateOf("")
    var showPromo by mutableStateOf(false)
    var emailMarketing by mutableStateOf(true)
    var busy by mutableStateOf(false)
        private set
    var error by mutableStateOf<String?>(null)
        private set
    var issues by mutableStateOf<Map<String, String>>(emptyMap())
        private set
    /**
     * Increments on every showIssues call, even when the map is unchanged, so the UI can tell that
     * a new validation pass happened.
     */
    var validationRevision by mutableIntStateOf(0)
        private set
    var challenge by mutableStateOf<JSONObject?>(null)
        private set
    var emailCode by mutableStateOf("")
        private set
    var codeLocked by mutableStateOf(false)
        private set
    var codeRetry by mutableStateOf(false)
        private set
    /**
     * Wall-clock milliseconds before which resendCode does nothing. A value of 0 means there is no
     * wait.
     */
    var resendAt by mutableLongStateOf(0L)
        private set
    var mfaToken by mutableStateOf<String?>(null)
        private set
    var mfaCode by mutableStateOf("")
    var useRecovery by mutableStateOf(false)
    var resetEmail by mutableStateOf("")
    var resetChallenge by mutableStateOf<JSONObject?>(null)
        private set
    var resetReceipt by mutableStateOf<JSONObject?>(null)
        private set
    var resetCode by mutableStateOf("")
        private set
    var resetResendAt by mutableLongStateOf(0L)
        private set
    var resetPassword by mutableStateOf("")
    var resetConfirmation by mutableStateOf("")
    var resetSecondFactor by mutableStateOf("")
    var resetDone by mutableStateOf(false)
        private set
    var resetCodeRetry by mutableStateOf(false)
        private set
    /**
     * There are three separate gates, one per code input, so resetting one flow's gate never
     * affects the others.
     */
    private val codeGate = EmailCodeGate()
    private val resetCodeGate = EmailCodeGate()
    private val mfaCodeGate = EmailCodeGate()
    /**
     * Bumped by beginMode and reset. Requests started under an older value skip their state
     * updates, error display and busy clearing.
     */
    private var generation = 0
    private var attempt: RegistrationAttempt? = null
    /**
     * Set when confirmation reports REGISTRATION_COMPLETED. A later login returning the same
     * e-mail is then treated as a new registration.
     */
    private var completedRegistrationEmail: String? = null
    /**
     * MFA takes priority over the code step, and the code step over the form. For example, a
     * pending mfaToken yields "mfa" whatever challenge holds.
     */
    val phase: String get() = if (mfaToken != null) "mfa" else if (challenge != null) "code" else mode
    /**
     * The checks run from the last stage down. Phase 2 means the code was verified and the receipt
     * holds reset_token, and phase 3 means the password was saved.
     */
    val resetPhase: Int get() = when { resetDone -> 3; resetReceipt != null -> 2; resetChallenge != null -> 1; else -> 0 }

    /**
     * Bumping generation discards the result of any in-flight request. Login, e-mail and promo
     * text are kept, while the password and codes are cleared.
     */
    fun beginMode(value: String) {
        if (busy || mode == value) return
        generation += 1; mode = value; challenge = null; attempt = null
        mfaToken = null; mfaCode = ""; mfaCodeGate.reset(); password = ""
        emailCode = ""; codeGate.reset(); codeLocked = false; codeRetry = false; error = null; issues = emptyMap()
    }

    fun edited(field: String) {
        if (field in issues) issues = issues - field
        error = null
    }

    /**
     * A promo issue forces the promo field to show, so its message is never hidden.
     */
    private fun showIssues(value: Map<String, String>) { issues = value; if ("promo" in value) showPromo = true; validationRevision += 1 }

    /**
     * The call is ignored while this flow or the app model is busy. The block receives the
     * captured generation and session so it can recheck them after each await. Only the current
     * generation clears busy; reset clears it itself.
     */
    private fun request(label: String, block: suspend (Int, Long) -> Unit) {
        if (busy || vm.busy != null) return
        val value = generation; val session = vm.api.sessionRevision
        busy = true; error = null
        vm.perform(label) {
            try { ensureCurrent(value, session); block(value, session) }
            catch (caught: CancellationException) { throw caught }
            catch (tx: Exception) {
                // A failure that arrived after the session changed underneath this request is rethrown instead of shown.
                if (value == generation && session != vm.api.sessionRevision && vm.api.hasSession()) throw tx
                if (value == generation) showError(tx)
            } finally { if (value == generation) busy = false }
        }
    }

    /**
     * The CancellationException is rethrown by request rather than displayed, so stale work stops
     * silently.
     */
    private fun ensureCurrent(value: Int, session: Long) {
        if (value != generation || session != vm.api.sessionRevision) {
            throw CancellationException("Authentication screen changed")
        }
    }

    fun submit() {
        // Submitting is blocked while a code or MFA step is open, because those steps have their
        // own submit actions.
        if (busy || challenge != null || mfaToken != null) return
        if (isRegister) {
            val found = AuthPolicy.registration(email, password, promo)
            showIssues(found); if (found.isNotEmpty()) return
            // Snapshots the trimmed e-mail and promo, and the untrimmed password, so edits made
            // during the request do not change what confirmCode later sends.
            val captured = RegistrationAttempt(email.trim(), password, promo.trim(), emailMarketing)
            request("Отправляем код") { value, session ->
                val v = vm.api.auth("register/email/start", obj("email" to captured.email, "password" to captured.password, "promo_code" to captured.promo, "email_marketing" to captured.marketing))
                ensureCurrent(value, session)
                // attempt is stored only after the server accepted the start request and the
                // screen is still current.
                attempt = captured
                showChallenge(v)
            }
        } else {
            val found = buildMap {
                // The login issue is keyed "email" so it is shown on the shared identifier field.
                if (login.trim().isEmpty()) put("email", "Введите E-mail или имя пользователя.")
                if (password.isEmpty()) put("password", "Введите пароль.")
            }
            showIssues(found); if (found.isNotEmpty()) return
            val address = login.trim(); val secret = password
            request("Входим в аккаунт") { value, session ->
                val result = vm.api.auth("login", obj("login" to address, "password" to secret))
                ensureCurrent(value, session)
                // When MFA is required, the token is kept and the password is wiped; otherwise all
                // secrets are cleared before the session is accepted.
                if (result.optBoolean("mfa_required")) {
                    mfaToken = result.getString("mfa_token"); mfaCode = ""; mfaCodeGate.reset(); useRecovery = false; password = ""
                } else { clearSecrets(); acceptSession(result) }
            }
        }
    }

    fun submitMfa() {
        if (busy || vm.busy != null) return
        val pending = mfaToken ?: return; val code = mfaCode.trim()
        // A TOTP code must be 6 characters after AuthPolicy.code normalization, while a recovery
        // code only needs to be non-empty. For example, five digits gives an error.
        if (code.isEmpty() || !useRecovery && AuthPolicy.code(code).length != 6) { error = "Введите код подтверждения."; return }
        // Captured so toggling the mode mid-request cannot change which key is sent.
        val recovery = useRecovery
        request("Проверяем код") { value, session ->
            val result = vm.api.auth("login/totp", obj("mfa_token" to pending, (if (recovery) "recovery_code" else "code") to code))
            ensureCurrent(value, session)
            clearSecrets(); acceptSession(result)
        }
    }
    /**
     * Recovery codes are capped at 128 characters. For TOTP, a non-null result from the gate
     * submits automatically.
     */
    fun updateMfaCode(value: String) { if (busy) return; mfaCode = if (useRecovery) value.take(128) else AuthPolicy.code(value); error = null; if (!useRecovery) mfaCodeGate.take(mfaCode, true)?.let { submitMfa() } }
    fun toggleMfaRecovery() { if (busy) return; useRecovery = !useRecovery; mfaCode = ""; mfaCodeGate.reset(); error = null }
    private suspend fun acceptSession(result: JSONObject, forceOnboarding: Boolean = false) {
        val resultEmail = result.optJSONObject("account")?.text("email").orEmpty()
        val newRegistration = forceOnboarding || (resultEmail.isNotEmpty() && completedRegistrationEmail?.equals(resultEmail, true) == true)
        vm.acceptAuthenticated(result, newRegistration)
        completedRegistrationEmail = null
    }

    /**
     * getString throws if challenge_id is missing, before any state changes. A resend_after of 30
     * sets resendAt to now + 30000, negative values clamp to 0, and an absent value means 60 s.
     */
    private fun showChallenge(value: JSONObject) { value.getString("challenge_id"); challenge = value; emailCode = ""; codeGate.reset(); codeRetry = false; codeLocked = false; error = null; resendAt = System.currentTimeMillis() + value.optInt("resend_after", 60).coerceAtLeast(0) * 1000L }
    fun editRegistrationEmail() { if (busy) return; challenge = null; attempt = null; emailCode = ""; codeGate.reset(); codeLocked = false; codeRetry = false; error = null }
    fun updateEmailCode(value: String) { if (busy || codeLocked) return; emailCode = AuthPolicy.code(value); error = null; codeRetry = false; codeGate.take(emailCode, true)?.let(::confirmCode) }
    /**
     * Resetting the gate lets the same code be submitted again.
     */
    fun retryCode() { if (busy || codeLocked) return; codeGate.reset(); updateEmailCode(emailCode) }
    /**
     * Both the challenge and the captured attempt must exist, otherwise nothing is sent.
     */
    private fun confirmCode(code: String) { val value = challenge ?: return; val captured = attempt ?: return
        request("Проверяем код") { generationValue, session ->
            try { val result = vm.api.auth("register/email/confirm", obj("challenge_id" to value.getString("challenge_id"), "email" to value.text("email", captured.email), "password" to captured.password, "promo_code" to captured.promo, "email_marketing" to captured.marketing, "code" to code)); ensureCurrent(generationValue, session)
                clearSecrets(); acceptSession(result, true)
            } catch (e: ApiError) {
                // Mirrors request's rethrow for failures that arrive after the session changed.
                if (generationValue == generation && session != vm.api.sessionRevision && vm.api.hasSession()) throw e
                // A stale screen cancels here before any registration state is touched.
                ensureCurrent(generationValue, session)
                when {
                    // An already finished account switches to login with the e-mail filled in and
                    // is marked for onboarding. Too many attempts lock the code input, non-code
                    // errors offer a retry, and other EMAIL_CODE_ errors are only shown.
                    e.code == "REGISTRATION_COMPLETED" -> { completedRegistrationEmail = captured.email; login = captured.email; mode = "login"; clearSecrets() }
                    e.code == "EMAIL_CODE_ATTEMPTS_EXCEEDED" -> codeLocked = true
                    !e.code.startsWith("EMAIL_CODE_") -> codeRetry = true
                }
                // Rethrowing lets request pass the error to showError.
                throw e
            }
        }
    }
    fun resendCode() { val value = challenge ?: return; val id = value.text("challenge_id") ?: return
        // A resend needs an unlocked challenge and an elapsed cooldown.
        if (codeLocked || System.currentTimeMillis() < resendAt) return
        request("Отправляем код") { generationValue, session ->
            val result = vm.api.auth("register/email/resend", obj("challenge_id" to id)); ensureCurrent(generationValue, session); showChallenge(result)
        }
    }
    /**
     * The reset e-mail is prefilled only when the login contains '@'.
     */
    fun openRecovery() { if (busy) return; error = null; resetEmail = if ('@' in login) login else ""; clearReset(); vm.navigate("password_recovery") }
    /**
     * While a challenge exists, this also acts as a resend, blocked until resetResendAt.
     */
    fun startReset() { AuthPolicy.emailError(resetEmail)?.let { error = it; return }; if (resetChallenge != null && System.currentTimeMillis() < resetResendAt) return; val address = resetEmail.trim()
        request("Отправляем код") { generationValue, session ->
            val result = vm.api.auth("password/code/start", obj("email" to address)); ensureCurrent(generationValue, session); result.getString("challenge_id"); resetChallenge = result; resetReceipt = null; resetCode = ""; resetCodeGate.reset(); resetCodeRetry = false; resetResendAt = System.currentTimeMillis() + result.optInt("resend_after", 60).coerceAtLeast(0) * 1000L }
    }
    fun updateResetCode(value: String) { if (busy) return; resetCode = AuthPolicy.code(value); error = null; resetCodeRetry = false; resetCodeGate.take(resetCode, true)?.let(::verifyReset) }
    fun retryResetCode() { if (!busy) { resetCodeGate.reset(); updateResetCode(resetCode) } }
    private fun verifyReset(code: String) { val challengeId = resetChallenge?.text("challenge_id") ?: return
        request("Проверяем код") { generationValue, session ->
            try { val receipt = vm.api.auth("password/code/verify", obj("challenge_id" to challengeId, "code" to code)); ensureCurrent(generationValue, session); receipt.getString("reset_token"); resetReceipt = receipt } catch (e: Exception) { if (generationValue == generation) resetCodeRetry = true; throw e }
        }
    }
    fun saveReset() { val receipt = resetReceipt ?: return; AuthPolicy.passwordError(resetPassword)?.let { error = it; return }
        if (resetPassword != resetConfirmation) { error = "Пароли не совпадают."; return }
        // A second factor is demanded only when the receipt says totp_required.
        if (receipt.optBoolean("totp_required") && resetSecondFactor.isBlank()) { error = "Введите код 2FA или резервный код."; return }
        val secret = resetPassword; val code = resetSecondFactor.trim()
        request("Сохраняем пароль") { generationValue, session ->
            vm.api.auth("password/code/complete", obj("reset_token" to receipt.getString("reset_token"), "password" to secret, "code" to code)); ensureCurrent(generationValue, session); clearReset(); resetDone = true
        }
    }
    /**
     * Returns to phase 0 and keeps resetEmail.
     */
    fun resetAddress() { if (!busy) { clearReset(); error = null } }
    fun finishReset() { if (busy) return; login = resetEmail.trim(); mode = "login"; password = ""; clearReset(); error = null; vm.navigate("auth") }
    private fun showError(e: Exception) {
        val api = e as? ApiError; val text = api?.message ?: "Не удалось выполнить запрос. Проверьте интернет и попробуйте ещё раз."
        // Field issues reopen the form only during registration on the auth route. Cooldown errors
        // start a 60 s wait on the timer of the current route, and e-mail, password and promo
        // errors drop the challenge and mark their field. Non-API failures get a generic network
        // message.
        if (!api?.fieldIssues.isNullOrEmpty() && isRegister && vm.route == "auth") { challenge = null; attempt = null; emailCode = ""; codeGate.reset(); codeLocked = false; codeRetry = false; error = null; showIssues(api!!.fieldIssues) }
        else if (api?.code == "EMAIL_CODE_COOLDOWN") { if (vm.route == "password_recovery") resetResendAt = System.currentTimeMillis() + 60_000 else resendAt = System.currentTimeMillis() + 60_000; error = text }
        else if (api?.code == "EMAIL_TAKEN") { challenge = null; attempt = null; showIssues(mapOf("email" to text)) }
        else if (api?.code == "WEAK_PASSWORD" && isRegister) { challenge = null; attempt = null; showIssues(mapOf("password" to text)) }
        else if (api?.code?.startsWith("PROMO_") == true) { challenge = null; attempt = null; showIssues(mapOf("promo" to text)) }
        else error = text
    }

    /**
     * Returns true when the flow handled back itself, and consumes it while busy. Returning false
     * leaves back handling to the caller.
     */
    fun back(): Boolean {
        if (busy) return true
        if (vm.route == "password_recovery") { clearReset(); error = null; vm.navigate("auth"); return true }
        if (mfaToken != null) { mfaToken = null; mfaCode = ""; mfaCodeGate.reset(); error = null; return true }
        if (challenge != null) { editRegistrationEmail(); return true }
        clearSecrets(); error = null; issues = emptyMap(); return false
    }
    /**
     * Leaves login, e-mail, promo and mode untouched.
     */
    private fun clearSecrets() { password = ""; attempt = null; challenge = null; emailCode = ""; mfaCode = ""; mfaToken = null; codeGate.reset(); mfaCodeGate.reset(); codeLocked = false; codeRetry = false }
    private fun clearReset() { resetChallenge = null; resetReceipt = null; resetCode = ""; resetPassword = ""; resetConfirmation = ""; resetSecondFactor = ""; resetDone = false; resetCodeRetry = false; resetCodeGate.reset(); resetResendAt = 0 }
    /**
     * Sets busy to false directly, because the bumped generation stops any pending request from
     * clearing it.
     */
    fun reset() { generation += 1; busy = false; clearSecrets(); clearReset(); login = ""; email = ""; promo = ""; resetEmail = ""; showPromo = false; emailMarketing = true; error = null; issues = emptyMap(); mode = "login"; completedRegistrationEmail = null }
    private data class RegistrationAttempt(val email: String, val password: String, val promo: String, val marketing: Boolean)
}
