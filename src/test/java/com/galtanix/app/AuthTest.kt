/*
 * Robolectric UI tests walk the signed-out flows from a fresh launch that waits on welcome:
 * registration, login, second factor and password recovery. Text goes into fields matched by
 * content description, and buttons are pressed by their text. E-mailed codes are read back from
 * the stub backend's mail endpoint. TOTP codes are computed from the secret the backend issued.
 * The last three tests call AuthPolicy and EmailCodeGate directly, without any UI.
 */
package com.galtanix.app

import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import com.galtanix.app.Harness.await
import com.galtanix.app.Harness.awaitRoute
import com.galtanix.stub.StubSettings
import com.galtanix.stub.Totp
import java.util.UUID
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Welcome, registration by e-mail code, login, second factor, password recovery. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class AuthTest {
    @get:Rule val rule = createEmptyComposeRule()

    // Labels of AuthV3Screen, written as the screen's source writes them.
    private val passwordLabel = "\u041f\u0430\u0440\u043e\u043b\u044c"
    /**
     * The field labels here are passed to field(), which matches them as a substring of the
     * content description. The button labels below are passed to onNodeWithText, which matches
     * whole text.
     */
    private val codeLabel = "\u041a\u043e\u0434 \u0438\u0437 \u043f\u0438\u0441\u044c\u043c\u0430"
    private val mfaLabel = "\u041a\u043e\u0434 2FA"
    private val recoveryLabel = "\u041a\u043e\u0434 \u0432\u043e\u0441\u0441\u0442\u0430\u043d\u043e\u0432\u043b\u0435\u043d\u0438\u044f"
    private val createAccount = "\u0421\u043e\u0437\u0434\u0430\u0442\u044c \u0430\u043a\u043a\u0430\u0443\u043d\u0442"
    private val signIn = "\u0412\u043e\u0439\u0442\u0438"
    private val useRecovery = "\u0418\u0441\u043f\u043e\u043b\u044c\u0437\u043e\u0432\u0430\u0442\u044c \u043a\u043e\u0434 \u0432\u043e\u0441\u0441\u0442\u0430\u043d\u043e\u0432\u043b\u0435\u043d\u0438\u044f"
    private val confirm = "\u041f\u043e\u0434\u0442\u0432\u0435\u0440\u0434\u0438\u0442\u044c"
    private val forgot = "\u0417\u0430\u0431\u044b\u043b \u043f\u0430\u0440\u043e\u043b\u044c"

    @Before fun setUp() = Harness.prepare()

    @After fun tearDown() = Harness.finish()

    /**
     * hasSetTextAction limits the match to editable nodes. onNode requires exactly one node to
     * match when it is acted on.
     */
    private fun field(label: String) = rule.onNode(hasSetTextAction() and hasContentDescription(label, substring = true))

    /**
     * A random eight-character suffix keeps each new registration address distinct.
     */
    private fun email() = "user-${UUID.randomUUID().toString().take(8)}@example.com"

    /**
     * Asks the stub backend for the code it mailed to this address. The address is put into the
     * query as it is, without encoding.
     */
    private fun mailedCode(address: String) = Harness.call("GET", "/stub/mail?email=$address").getJSONObject("data").getString("code")

    private fun start(): AppModel = Harness.model(Harness.launch()).also { rule.awaitRoute(it, "welcome") }

    private fun openLogin(model: AppModel) {
        rule.onNodeWithText("Войти, если есть аккаунт").performClick()
        rule.awaitRoute(model, "auth")
    }

    private fun signInWith(model: AppModel, login: String, password: String) {
        field("E-mail").performTextInput(login)
        field(passwordLabel).performTextInput(password)
        rule.onNodeWithText(signIn).performClick()
        // Returns only once both the model and the authentication state are idle, whether the
        // login succeeded or failed.
        rule.await { model.busy == null && !model.authentication.busy }
    }

    @Test fun registersByEmailCodeWithWrongCodeAndResendCooldown() {
        // A 60 second resend delay keeps the countdown text visible when the wrong-code error
        // appears.
        Harness.backend.settings = StubSettings(resendAfterSeconds = 60)
        val model = start()
        rule.onNodeWithText("Регистрация").performClick()
        rule.awaitRoute(model, "auth")
        val address = email()
        field("E-mail").performTextInput(address)
        field(passwordLabel).performTextInput("correct horse 1")
        rule.onNodeWithText(createAccount).performClick()
        rule.await { model.authentication.phase == "code" && !model.authentication.busy }
        val code = mailedCode(address)
        // The code is never the mailed one. Entering six digits is enough to submit, because the
        // error and later the route change follow without any button tap.
        field(codeLabel).performTextInput(if (code == "000000") "111111" else "000000")
        rule.await { model.authentication.error != null }
        rule.onNodeWithText("Неверный код из письма.").assertExists()
        rule.onNodeWithText("Отправить повторно через", substring = true).assertExists()
        field(codeLabel).performTextClearance()
        field(codeLabel).performTextInput(code)
        // A successful registration lands on the celebration step, not on home.
        rule.awaitRoute(model, "registration_celebration")
        assertEquals(address, model.account?.email)
    }

    @Test fun takenOrMalformedEmailIsMarkedOnTheField() {
        val taken = Harness.register().getJSONObject("account").getString("email")
        val model = start()
        rule.onNodeWithText("Регистрация").performClick()
        rule.awaitRoute(model, "auth")
        // This address is refused locally. The issue is set by the time the UI is idle, and no
        // challenge exists yet.
        field("E-mail").performTextInput("name@nowhere")
        field(passwordLabel).performTextInput("correct horse 1")
        rule.onNodeWithText(createAccount).performClick()
        rule.waitForIdle()
        assertEquals("Проверьте E-mail, например name@example.com.", model.authentication.issues["email"])
        assertNull(model.authentication.challenge)
        // Setting the email on the model directly replaces the field text. The taken address
        // passes the local checks, but the server refuses it, and again no challenge is created.
        model.authentication.email = taken
        rule.onNodeWithText(createAccount).performClick()
        rule.await { model.authentication.issues["email"] == "Этот E-mail уже зарегистрирован." }
        field("E-mail").assertExists()
        assertNull(model.authentication.challenge)
    }

    @Test fun logsInByUsernameAndByEmailAndShowsTheServersMessage() {
        val account = Harness.register().getJSONObject("account")
        val model = start()
        openLogin(model)
        signInWith(model, account.getString("username"), "wrong password 1")
        rule.onNodeWithText("Неверный логин или пароль.").assertExists()
        // Clearing the password in the model empties the field, so the correct password is typed
        // fresh instead of being appended to the wrong one.
        model.authentication.password = ""
        field(passwordLabel).performTextInput("correct horse 1")
        rule.onNodeWithText(signIn).performClick()
        rule.awaitRoute(model, "home")
        model.logout()
        rule.awaitRoute(model, "welcome")
        openLogin(model)
        signInWith(model, account.getString("email"), "correct horse 1")
        rule.awaitRoute(model, "home")
        assertEquals(account.getString("account_id"), model.account?.id)
    }

    @Test fun secondFactorAsksForTotpAndARecoveryCodeWorksOnce() {
        val session = Harness.register()
        val token = session.getString("access_token")
        // Two-factor is turned on through the API with the registration token before the app
        // starts, so the app's first login meets it.
        val secret = Harness.call("POST", "/api/v1/auth/2fa/setup", JSONObject(), token).getJSONObject("data").getString("secret")
        val codes = Harness.call("POST", "/api/v1/auth/2fa/confirm", JSONObject().put("code", Totp.code(secret)), token).getJSONObject("data").getJSONArray("recovery_codes")
        val address = session.getJSONObject("account").getString("email")
        val model = start()
        openLogin(model)
        signInWith(model, address, "correct horse 1")
        // A correct password on a protected account stops in the mfa phase instead of routing
        // home.
        assertEquals("mfa", model.authentication.phase)
        field(mfaLabel).performTextInput(Totp.code(secret))
        rule.awaitRoute(model, "home")
        model.logout()
        rule.awaitRoute(model, "welcome")
        // The same recovery code is used twice. The first pass signs in and logs out. The second
        // pass must fail and leave the route on auth.
        repeat(2) { attempt ->
            if (attempt == 1) { model.showAuth("login"); rule.awaitRoute(model, "auth") } else openLogin(model)
            signInWith(model, address, "correct horse 1")
            rule.onNodeWithText(useRecovery).performClick()
            field(recoveryLabel).performTextInput(codes.getString(0))
            rule.onNodeWithText(confirm).performClick()
            rule.await { !model.authentication.busy && model.busy == null }
            if (attempt == 0) { rule.awaitRoute(model, "home"); model.logout(); rule.awaitRoute(model, "welcome") }
        }
        assertEquals("auth", model.route)
        rule.onNodeWithText("Неверный код подтверждения.").assertExists()
    }

    @Test fun passwordRecoveryByEmailCodeReplacesThePassword() {
        val address = Harness.register().getJSONObject("account").getString("email")
        val model = start()
        openLogin(model)
        rule.onNodeWithText(forgot).performScrollTo().performClick()
        rule.awaitRoute(model, "password_recovery")
        field("E-mail").performTextInput(address)
        rule.onNodeWithText("Отправить код").performClick()
        // resetPhase moves to 1 once the code is sent, to 2 once the code is accepted, and to 3
        // once the new password is saved.
        rule.await { model.authentication.resetPhase == 1 && !model.authentication.busy }
        field("Код из письма").performTextInput(mailedCode(address))
        rule.await { model.authentication.resetPhase == 2 && !model.authentication.busy }
        field("Новый пароль").performTextInput("brand new secret 2")
        field("Повторите пароль").performTextInput("brand new secret 2")
        rule.onNodeWithText("Сохранить пароль").performScrollTo().performClick()
        rule.await { model.authentication.resetPhase == 3 }
        rule.onNodeWithText("Вернуться ко входу").performScrollTo().performClick()
        rule.awaitRoute(model, "auth")
        val old = Harness.call("POST", "/api/v1/auth/login", JSONObject().put("login", address).put("password", "correct horse 1"))
        assertEquals("INVALID_CREDENTIALS", old.getString("error_code"))
        // Back on the login form, the login field is already filled with the recovery address, so
        // only the password is typed.
        assertEquals(address, model.authentication.login)
        field(passwordLabel).performTextInput("brand new secret 2")
        rule.onNodeWithText(signIn).performClick()
        rule.awaitRoute(model, "home")
    }

    @Test fun authPolicyRefusesBadInputBeforeAnythingIsSent() {
        assertEquals("Введите E-mail.", AuthPolicy.emailError("  "))
        // Each refused address is passed as the assertion message, so a failure names it.
        listOf("a@b", "a@@b.ru", "a@.b.ru", "a b@c.ru", "a@b..ru").forEach { assertTrue(it, AuthPolicy.emailError(it) != null) }
        assertNull(AuthPolicy.emailError(" name@example.com "))
        assertEquals("Пароль должен содержать минимум 10 символов.", AuthPolicy.passwordError("123456789"))
        // Ten emoji pass the ten-character minimum, so password length is counted in code points,
        // not UTF-16 chars.
        assertNull(AuthPolicy.passwordError("😀".repeat(10)))
        assertEquals("Уберите пробельные символы в начале и конце пароля.", AuthPolicy.passwordError(" 1234567890"))
        // An empty e-mail, an empty password and a 65-character promo each produce an issue, keyed
        // by field name.
        assertEquals(setOf("email", "password", "promo"), AuthPolicy.registration("", "", "x".repeat(65)).keys)
        // Seven characters against a minimum of ten leaves 3 to go.
        assertEquals("Еще 3 символа", AuthPolicy.passwordHint("1234567"))
        // The two times are 1_500 ms apart and the result is 2, so a partial second counts as a
        // whole one.
        assertEquals(2, AuthPolicy.resendSeconds(10_000, 8_500))
    }

    @Test fun emailCodeGateHandsOnEachSixDigitCodeOnce() {
        val gate = EmailCodeGate()
        // Five digits hand nothing on. Separators are stripped from "12-34 56" to give six digits.
        // The same code is not handed on again right away, but the short input in between clears
        // that memory, so 123456 passes again. With false nothing passes. reset also clears the
        // memory, and seven digits are refused.
        assertNull(gate.take("12345", true))
        assertEquals("123456", gate.take("12-34 56", true))
        assertNull(gate.take("123456", true))
        assertNull(gate.take("12345", true))
        assertEquals("123456", gate.take("123456", true))
        assertNull(gate.take("654321", false))
        gate.reset()
        assertEquals("123456", gate.take("123456", true))
        assertNull(gate.take("1234567", true))
    }
}
