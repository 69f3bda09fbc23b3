// Part of the backend stand-in (see Backend.kt): accounts, e-mail codes, sessions, second factor.
package com.galtanix.stub

import java.security.SecureRandom
import java.time.Instant
import java.util.UUID
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import org.json.JSONArray
import org.json.JSONObject

class Account(val id: String, var email: String, var username: String, var password: String) {
    var totpSecret: String? = null
    var pendingSecret: String? = null
    val recoveryCodes = mutableSetOf<String>()
    var plan = "free"
    var maxGoals = 1
    var subscriptionUntil = ""
    var balance = 50_000_000L

    fun json() = JSONObject().put("account_id", id).put("email", email).put("username", username)
        .put("totp_enabled", totpSecret != null).put("recovery_codes_left", recoveryCodes.size).put("supports_in_app_payments", true)
}

class AuthService(private val backend: Backend) {
    private val random = SecureRandom()
    private val accounts = mutableMapOf<String, Account>()
    private val access = mutableMapOf<String, Pair<String, Long>>()
    private val refresh = mutableMapOf<String, String>()
    private val usedRefresh = mutableSetOf<String>()
    private val challenges = mutableMapOf<String, JSONObject>()
    private val mfaTokens = mutableMapOf<String, String>()
    private val resetTokens = mutableMapOf<String, JSONObject>()
    /** The last code mailed to each address, read by tests and the start command through /stub/mail. */
    val mailbox = mutableMapOf<String, String>()
    val promoCodes = setOf("WELCOME", "TRIZOR")

    fun byEmail(email: String): Account = synchronized(backend.lock) {
        accounts.values.firstOrNull { it.email.equals(email.trim(), true) } ?: bad("NOT_FOUND", "Аккаунт не найден.", 404)
    }

    fun byId(id: String): Account = synchronized(backend.lock) { accounts[id] ?: bad("NOT_FOUND", "Аккаунт не найден.", 404) }

    /** The account of a valid access token; an expired or unknown one is a 401 with no error_code, so the app refreshes. */
    fun require(token: String?): Account = synchronized(backend.lock) {
        val (id, expires) = access[token.orEmpty()] ?: throw StubError(401, "", "Сессия истекла.")
        if (System.currentTimeMillis() > expires) throw StubError(401, "", "Сессия истекла.")
        accounts[id] ?: throw StubError(401, "", "Сессия истекла.")
    }

    fun handle(path: String, method: String, body: JSONObject, token: String?): JSONObject = synchronized(backend.lock) {
        when (path) {
            "register/email/start" -> registerStart(body)
            "register/email/resend" -> registerResend(body)
            "register/email/confirm" -> registerConfirm(body)
            "login" -> login(body)
            "login/totp" -> loginTotp(body)
            "refresh" -> refreshSession(body)
            "logout" -> { refresh.remove(body.string("refresh_token")); JSONObject() }
            "me" -> require(token).json()
            "password/code/start" -> resetStart(body)
            "password/code/verify" -> resetVerify(body)
            "password/code/complete" -> resetComplete(body)
            "2fa/setup" -> setup(require(token))
            "2fa/confirm" -> confirmTotp(require(token), body)
            "2fa/disable" -> require(token).let { checkPasswordAndCode(it, body); it.totpSecret = null; it.recoveryCodes.clear(); JSONObject() }
            "2fa/recovery-codes" -> require(token).let { checkPasswordAndCode(it, body); JSONObject().put("recovery_codes", JSONArray(newCodes(it))) }
            "password/change" -> changePassword(require(token), body)
            "account/delete" -> deleteAccount(require(token), body)
            else -> bad("NOT_FOUND", "Нет такого адреса.", 404)
        }
    }

    private fun validEmail(email: String) = email.count { it == '@' } == 1 && '.' in email.substringAfter('@') && email.length <= 254

    private fun checkPassword(password: String) {
        if (password.codePointCount(0, password.length) !in 10..200 || password.trim() != password) bad("WEAK_PASSWORD", "Пароль должен быть от 10 до 200 символов без пробелов по краям.", 422)
    }

    private fun code6() = "%06d".format(random.nextInt(1_000_000))

    private fun mail(email: String, code: String) { mailbox[email.lowercase()] = code }

    private fun registerStart(body: JSONObject): JSONObject {
        val email = body.string("email").trim()
        if (!validEmail(email)) bad("VALIDATION_ERROR", "Проверьте E-mail.", 422)
        if (accounts.values.any { it.email.equals(email, true) }) bad("EMAIL_TAKEN", "Этот E-mail уже зарегистрирован.", 409)
        checkPassword(body.string("password"))
        val promo = body.string("promo_code").trim()
        if (promo.isNotEmpty() && promo.uppercase() !in promoCodes) bad("PROMO_INVALID", "Промокод не найден.")
        val id = UUID.randomUUID().toString()
        val challenge = JSONObject(body.toString()).put("email", email).put("code", code6()).put("attempts", 0).put("sent_at", System.currentTimeMillis())
        challenges[id] = challenge
        mail(email, challenge.string("code"))
        return JSONObject().put("challenge_id", id).put("email", email).put("resend_after", backend.settings.resendAfterSeconds)
    }

    private fun registerResend(body: JSONObject): JSONObject {
        val id = body.string("challenge_id")
        val challenge = challenges[id] ?: bad("EMAIL_CODE_EXPIRED", "Код устарел. Начните регистрацию заново.")
        if (System.currentTimeMillis() - challenge.optLong("sent_at") < backend.settings.resendAfterSeconds * 1000L) bad("EMAIL_CODE_COOLDOWN", "Новый код можно запросить чуть позже.", 429)
        challenge.put("code", code6()).put("attempts", 0).put("sent_at", System.currentTimeMillis())
        mail(challenge.string("email"), challenge.string("code"))
        return JSONObject().put("challenge_id", id).put("email", challenge.string("email")).put("resend_after", backend.settings.resendAfterSeconds)
    }

    private fun registerConfirm(body: JSONObject): JSONObject {
        val challenge = challenges[body.string("challenge_id")] ?: bad("EMAIL_CODE_EXPIRED", "Код устарел. Начните регистрацию заново.")
        if (challenge.optBoolean("completed")) bad("REGISTRATION_COMPLETED", "Регистрация уже завершена. Войдите с паролем.", 409)
        if (challenge.optInt("attempts") >= 5) bad("EMAIL_CODE_ATTEMPTS_EXCEEDED", "Слишком много попыток. Запросите новый код.", 429)
        if (body.string("code") != challenge.string("code")) {
            challenge.put("attempts", challenge.optInt("attempts") + 1)
            if (challenge.optInt("attempts") >= 5) bad("EMAIL_CODE_ATTEMPTS_EXCEEDED", "Слишком много попыток. Запросите новый код.", 429)
            bad("EMAIL_CODE_INVALID", "Неверный код из письма.")
        }
        val email = challenge.string("email")
        if (accounts.values.any { it.email.equals(email, true) }) bad("EMAIL_TAKEN", "Этот E-mail уже зарегистрирован.", 409)
        challenge.put("completed", true)
        // The username is the address's local part, made unique, so the account can also sign in by name.
        val base = email.substringBefore('@').lowercase()
        val username = generateSequence(1) { it + 1 }.map { if (it == 1) base else "$base$it" }.first { name -> accounts.values.none { it.username == name } }
        val account = Account(UUID.randomUUID().toString(), email, username, challenge.string("password"))
        if (challenge.string("promo_code").isNotBlank()) account.balance += 100_000_000L
        accounts[account.id] = account
        backend.commerce.queueEvent(account, "registration_completed", JSONObject())
        return session(account)
    }

    fun session(account: Account): JSONObject {
        val accessToken = UUID.randomUUID().toString()
        val refreshToken = UUID.randomUUID().toString()
        access[accessToken] = account.id to System.currentTimeMillis() + backend.settings.accessTtlSeconds * 1000
        refresh[refreshToken] = account.id
        return JSONObject().put("access_token", accessToken).put("refresh_token", refreshToken)
            .put("expires_in", backend.settings.accessTtlSeconds).put("account", account.json())
    }

    private fun revoke(account: Account) {
        access.values.removeIf { it.first == account.id }
        refresh.values.removeIf { it == account.id }
    }

    private fun login(body: JSONObject): JSONObject {
        val login = body.string("login").trim()
        val account = accounts.values.firstOrNull { it.email.equals(login, true) || it.username.equals(login, true) }
        if (account == null || account.password != body.string("password")) bad("INVALID_CREDENTIALS", "Неверный логин или пароль.", 401)
        if (account.totpSecret != null) {
            val token = UUID.randomUUID().toString()
            mfaTokens[token] = account.id
            return JSONObject().put("mfa_required", true).put("mfa_token", token)
        }
        return session(account)
    }

    private fun loginTotp(body: JSONObject): JSONObject {
        val account = accounts[mfaTokens[body.string("mfa_token")]] ?: bad("MFA_TOKEN_INVALID", "Войдите заново.", 401)
        if (!secondFactor(account, if (body.has("recovery_code")) body.string("recovery_code") else body.string("code"))) bad("INVALID_CODE", "Неверный код подтверждения.")
        mfaTokens.remove(body.string("mfa_token"))
        return session(account)
    }

    private fun refreshSession(body: JSONObject): JSONObject {
        val token = body.string("refresh_token")
        if (token in usedRefresh) bad("REFRESH_REUSED", "Сессия завершена. Войдите заново.", 401)
        val account = accounts[refresh.remove(token)] ?: bad("INVALID_REFRESH", "Сессия завершена. Войдите заново.", 401)
        usedRefresh += token
        return session(account)
    }

    private fun resetStart(body: JSONObject): JSONObject {
        val email = body.string("email").trim()
        val id = UUID.randomUUID().toString()
        val challenge = JSONObject().put("email", email).put("code", code6()).put("attempts", 0)
        challenges[id] = challenge
        // The answer is the same for an unknown address; only a real account gets mail.
        if (accounts.values.any { it.email.equals(email, true) }) mail(email, challenge.string("code"))
        return JSONObject().put("challenge_id", id).put("email", email).put("resend_after", backend.settings.resendAfterSeconds)
    }

    private fun resetVerify(body: JSONObject): JSONObject {
        val challenge = challenges[body.string("challenge_id")] ?: bad("EMAIL_CODE_EXPIRED", "Код устарел. Запросите новый.")
        val account = accounts.values.firstOrNull { it.email.equals(challenge.string("email"), true) }
        if (challenge.optInt("attempts") >= 5) bad("EMAIL_CODE_ATTEMPTS_EXCEEDED", "Слишком много попыток. Запросите новый код.", 429)
        if (account == null || body.string("code") != challenge.string("code")) {
            challenge.put("attempts", challenge.optInt("attempts") + 1)
            bad("EMAIL_CODE_INVALID", "Неверный код из письма.")
        }
        val token = UUID.randomUUID().toString()
        resetTokens[token] = JSONObject().put("account_id", account.id)
        challenges.remove(body.string("challenge_id"))
        return JSONObject().put("reset_token", token).put("totp_required", account.totpSecret != null)
    }

    private fun resetComplete(body: JSONObject): JSONObject {
        val account = accounts[resetTokens[body.string("reset_token")]?.string("account_id")] ?: bad("RESET_EXPIRED", "Ссылка устарела. Запросите новый код.")
        checkPassword(body.string("password"))
        if (account.totpSecret != null && !secondFactor(account, body.string("code"))) bad("INVALID_CODE", "Неверный код 2FA или резервный код.")
        resetTokens.remove(body.string("reset_token"))
        account.password = body.string("password")
        revoke(account)
        return JSONObject()
    }

    private fun setup(account: Account): JSONObject {
        val bytes = ByteArray(20).also(random::nextBytes)
        val secret = base32(bytes)
        account.pendingSecret = secret
        return JSONObject().put("secret", secret).put("issuer", "Тризор").put("account", account.email)
            .put("otpauth_url", "otpauth://totp/Trizor:${account.email}?secret=$secret&issuer=Trizor")
    }

    private fun confirmTotp(account: Account, body: JSONObject): JSONObject {
        val secret = account.pendingSecret ?: bad("TOTP_NOT_STARTED", "Сначала начните подключение защиты.")
        if (!Totp.valid(secret, body.string("code"))) bad("INVALID_CODE", "Неверный код подтверждения.")
        account.totpSecret = secret
        account.pendingSecret = null
        return JSONObject().put("recovery_codes", JSONArray(newCodes(account)))
    }

    private fun newCodes(account: Account): List<String> {
        account.recoveryCodes.clear()
        repeat(8) { account.recoveryCodes += "%04x-%04x".format(random.nextInt(0x10000), random.nextInt(0x10000)) }
        return account.recoveryCodes.toList()
    }

    /** A TOTP code, or a recovery code that is then used up. */
    private fun secondFactor(account: Account, code: String): Boolean {
        val secret = account.totpSecret ?: return false
        if (Totp.valid(secret, code.trim())) return true
        return account.recoveryCodes.remove(code.trim().lowercase())
    }

    private fun checkPasswordAndCode(account: Account, body: JSONObject) {
        if (account.password != body.string("password")) bad("INVALID_PASSWORD", "Неверный пароль.")
        if (!secondFactor(account, body.string("code"))) bad("INVALID_CODE", "Неверный код подтверждения.")
    }

    private fun changePassword(account: Account, body: JSONObject): JSONObject {
        if (account.password != body.string("current_password")) bad("INVALID_PASSWORD", "Текущий пароль указан неверно.")
        checkPassword(body.string("new_password"))
        account.password = body.string("new_password")
        revoke(account)
        return JSONObject()
    }

    private fun deleteAccount(account: Account, body: JSONObject): JSONObject {
        if (account.password != body.string("password")) bad("INVALID_PASSWORD", "Неверный пароль.")
        if (account.totpSecret != null && !secondFactor(account, body.string("code"))) bad("INVALID_CODE", "Неверный код подтверждения.")
        revoke(account)
        accounts.remove(account.id)
        return JSONObject()
    }

    private fun base32(bytes: ByteArray): String {
        val alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567"
        val bits = bytes.joinToString("") { (it.toInt() and 0xff).toString(2).padStart(8, '0') }
        return bits.chunked(5).joinToString("") { alphabet[it.padEnd(5, '0').toInt(2)].toString() }
    }
}

/** RFC 6238 time-based codes: HMAC-SHA1 over 30-second steps, 6 digits; one step of drift either way. */
object Totp {
    fun code(secret: String, millis: Long = System.currentTimeMillis()): String {
        val alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567"
        val bits = secret.uppercase().filter { it in alphabet }.map { alphabet.indexOf(it).toString(2).padStart(5, '0') }.joinToString("")
        val key = bits.chunked(8).filter { it.length == 8 }.map { it.toInt(2).toByte() }.toByteArray()
        val counter = millis / 1000 / 30
        val mac = Mac.getInstance("HmacSHA1").apply { init(SecretKeySpec(key, "HmacSHA1")) }
        val hash = mac.doFinal(ByteArray(8) { (counter shr (56 - 8 * it)).toByte() })
        val offset = hash.last().toInt() and 0x0f
        val value = ((hash[offset].toInt() and 0x7f) shl 24) or ((hash[offset + 1].toInt() and 0xff) shl 16) or
            ((hash[offset + 2].toInt() and 0xff) shl 8) or (hash[offset + 3].toInt() and 0xff)
        return "%06d".format(value % 1_000_000)
    }

    fun valid(secret: String, code: String, millis: Long = System.currentTimeMillis()) =
        code.length == 6 && (-1..1).any { code(secret, millis + it * 30_000L) == code }
}

fun now(): String = Instant.now().toString()
