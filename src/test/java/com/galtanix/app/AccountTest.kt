/*
 * Robolectric UI tests drive the launched app through Compose semantics against the stub backend
 * reached via Harness. They check both what the screen shows and what the backend accepts
 * afterwards. Most tests store a freshly registered session before launch, so the app opens
 * straight on home. Harness.prepare and Harness.finish bracket every test, and a test that
 * relaunches calls finish itself first. Direct Harness.call requests confirm server-side effects,
 * such as which password still logs in or how many tokens a repeated claim grants.
 */
package com.galtanix.app

import android.view.WindowManager
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import com.galtanix.app.Harness.await
import com.galtanix.app.Harness.awaitRoute
import com.galtanix.app.Harness.tap
import com.galtanix.stub.Totp
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Two-factor security, password change, deletion, logout, support and the community reward. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class AccountTest {
    @get:Rule val rule = createEmptyComposeRule()

    @Before fun setUp() = Harness.prepare()

    @After fun tearDown() = Harness.finish()

    private fun tap(text: String) = rule.tap(text)

    private fun type(label: String, text: String) {
        // Fields are found by content description among nodes that accept text, and the first
        // match is used. Any failure of the scroll attempt is swallowed by runCatching, and typing
        // goes ahead regardless.
        val node = rule.onAllNodes(hasSetTextAction() and hasContentDescription(label))[0]
        runCatching { node.performScrollTo() }
        node.performTextInput(text)
    }

    /**
     * Storing the session before launch makes the app start signed in. The helper returns the
     * model only after the route has reached home.
     */
    private fun start(session: JSONObject): AppModel {
        Harness.storeSession(session)
        val model = Harness.model(Harness.launch())
        rule.awaitRoute(model, "home")
        return model
    }

    private fun login(email: String, password: String) =
        Harness.call("POST", "/api/v1/auth/login", JSONObject().put("login", email).put("password", password))

    @Test fun twoFactorSetupShowsCodesUnderScreenProtectionAndDisablingNeedsPasswordAndCode() {
        val session = Harness.register()
        val email = session.getJSONObject("account").getString("email")
        val model = start(session)
        model.mainTab("profile")
        rule.waitForIdle()
        tap("Безопасность")
        rule.awaitRoute(model, "security")
        tap("Подключить защиту")
        rule.await { model.securityStep == "setup" && model.busy == null }
        val secret = model.securityData.text("secret")
        rule.onNodeWithText(secret).assertExists()
        // This picks a code that cannot be the current TOTP: 111111 if the real code happens to be
        // 000000, otherwise 000000.
        type("Код из приложения", if (Totp.code(secret) == "000000") "111111" else "000000")
        tap("Подтвердить")
        rule.await { model.busy == null }
        assertEquals("Неверный код подтверждения.", model.error)
        model.error = null
        type("Код из приложения", Totp.code(secret))
        tap("Подтвердить")
        rule.await { model.securityStep == "codes" && model.busy == null }
        assertEquals(8, model.recoveryCodes.size)
        rule.onNodeWithText(model.recoveryCodes[0]).assertExists()
        var secure = false
        // single() requires exactly one launched activity. The check then reads whether
        // FLAG_SECURE is set on its window while the recovery codes are on screen.
        Harness.launched().single().onActivity { secure = it.window.attributes.flags and WindowManager.LayoutParams.FLAG_SECURE != 0 }
        assertTrue(secure)
        // While two-factor is on, logging in with the password alone returns mfa_required.
        assertTrue(login(email, "correct horse 1").getJSONObject("data").getBoolean("mfa_required"))
        tap("Готово")
        type("Пароль", "correct horse 1")
        // This first attempt gives only the password, so the account must still report totp as on
        // afterwards.
        tap("Отключить защиту")
        rule.await { model.busy == null }
        assertTrue(model.account!!.totp)
        type("Код 2FA", Totp.code(secret))
        tap("Отключить защиту")
        rule.await { model.busy == null && model.account?.totp == false }
        assertTrue(login(email, "correct horse 1").getJSONObject("data").has("access_token"))
    }

    @Test fun aPasswordChangeSignsOutAndOnlyTheNewPasswordWorks() {
        val session = Harness.register()
        val email = session.getJSONObject("account").getString("email")
        val model = start(session)
        model.open("password")
        rule.awaitRoute(model, "password")
        type("Текущий пароль", "correct horse 1")
        type("Новый пароль", "another horse 22")
        tap("Сменить пароль")
        rule.awaitRoute(model, "auth")
        assertFalse(model.api.hasSession())
        assertEquals("INVALID_CREDENTIALS", login(email, "correct horse 1").getString("error_code"))
        assertTrue(login(email, "another horse 22").getJSONObject("data").has("access_token"))
    }

    @Test fun deletingTheAccountSignsOutAndLogoutReturnsToWelcome() {
        val session = Harness.register()
        val email = session.getJSONObject("account").getString("email")
        var model = start(session)
        model.open("delete")
        rule.awaitRoute(model, "delete")
        type("Пароль", "correct horse 1")
        tap("Удалить аккаунт")
        rule.awaitRoute(model, "welcome")
        assertEquals("INVALID_CREDENTIALS", login(email, "correct horse 1").getString("error_code"))
        // Ends the first launch so a second, newly registered account can be started within the
        // same test.
        Harness.finish()
        model = start(Harness.register())
        model.mainTab("profile")
        rule.waitForIdle()
        tap("Выйти")
        rule.awaitRoute(model, "welcome")
        assertFalse(model.api.hasSession())
    }

    @Test fun feedbackIsRefusedUnder100CharactersAndItsDraftIsResentWithTheSameRequestIdAfterARestart() {
        val session = Harness.register()
        var model = start(session)
        model.mainTab("profile")
        rule.waitForIdle()
        tap("Обратная связь/отзыв")
        rule.awaitRoute(model, "support")
        type("Сообщение", "Слишком коротко")
        assertFalse(model.support.canSend)
        // The typed message is 15 characters long, so the counter asks for 85 more to reach 100.
        rule.onNodeWithText("Ещё 85 символов").assertExists()
        val text = "Хочу, чтобы в плане можно было переносить действие на завтра одним касанием, без удаления и повторного создания. "
        type("Сообщение", text)
        // With the backend stopped the send fails, and the message is kept as
        // model.support.pending. The backend is restarted before the relaunch so the resend can
        // succeed.
        Harness.backend.stop()
        tap("Отправить")
        rule.await { !model.support.sending }
        Harness.backend.start()
        val draft = model.support.pending!!
        Harness.finish()
        model = start(session)
        model.open("support")
        rule.awaitRoute(model, "support")
        rule.await { model.support.pending != null }
        // After the relaunch the pending draft comes back unchanged. Resending it reports the
        // draft's own id as request_id, and then clears pending.
        assertEquals(draft, model.support.pending)
        tap("Отправить ещё раз")
        rule.await { model.support.receipt != null }
        assertEquals(draft.id, model.support.receipt!!.text("request_id"))
        assertNull(model.support.pending)
    }

    @Test fun theCommunityRewardCreditsTokensOnce() {
        val session = Harness.register()
        val model = start(session)
        val before = model.wallet!!.getLong("available_microtokens")
        model.mainTab("profile")
        rule.await { model.support.claimed == false }
        tap("Сообщество в Telegram")
        // 500 tokens arrive as 500_000_000 microtokens, so one token equals 1_000_000 microtokens.
        rule.await { model.support.claimed == true && model.wallet?.getLong("available_microtokens") == before + 500_000_000 }
        assertEquals("+500 токенов начислено на ваш аккаунт", model.support.communityNotice)
        val again = Harness.call("POST", "/api/v1/mobile/community/claim", JSONObject(), Harness.backendToken(model)).getJSONObject("data")
        // A second claim made directly through the API grants 0 tokens, which shows the reward is
        // credited only once.
        assertEquals(0, again.getInt("granted_tokens"))
    }

    @Test fun supportPolicyCountsTrimmedCodePointsAndRefusesNul() {
        // Once trimmed, the text is 99 letters, one short of the minimum of 100, even though the
        // four spaces around it would make 103.
        assertFalse(SupportPolicy.valid("  " + "я".repeat(99) + "  "))
        // Each emoji takes two UTF-16 chars but is one code point, so 100 of them exactly meet the
        // minimum.
        assertTrue(SupportPolicy.valid("😀".repeat(100)))
        assertFalse(SupportPolicy.valid("x".repeat(8_001)))
        assertFalse(SupportPolicy.valid("x".repeat(150) + "\u0000"))
        // 8_001 characters is refused and the hint asks to cut 1, so the upper limit is 8_000.
        assertEquals("Сократите сообщение на 1 символов", SupportPolicy.hint("x".repeat(8_001)))
    }
}
