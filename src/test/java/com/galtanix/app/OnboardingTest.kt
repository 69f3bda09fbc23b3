/*
 * Walks the onboarding flows through MainActivity on a phone-sized Robolectric screen. After
 * registration, the celebration leads to the starter screen, the profile interview and then the
 * goal interview, ending on plan_intro with one goal and its tasks shown. Text goes into fields
 * found by content description and buttons are tapped by visible text. After each step that
 * reaches the server, the test waits on settle before reading onboarding state. Another test
 * replays a journaled personalization.start command from preferences, and the last checks
 * OnboardingPolicy's length rules directly.
 */
package com.galtanix.app

import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.galtanix.app.Harness.await
import com.galtanix.app.Harness.awaitRoute
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Celebration, starter journey, profile interview, goal interview and the plan limit. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class OnboardingTest {
    @get:Rule val rule = createEmptyComposeRule()

    @Before fun setUp() = Harness.prepare()

    @After fun tearDown() = Harness.finish()

    /**
     * Asserts first so a missing label fails with its text rather than an index error; when
     * several nodes share the label, the first in the semantics tree is clicked, then the test
     * waits for idle.
     */
    private fun tap(text: String) {
        rule.onAllNodesWithText(text).fetchSemanticsNodes().let { assertTrue("no \"$text\"", it.isNotEmpty()) }
        rule.onAllNodesWithText(text)[0].performClick()
        rule.waitForIdle()
    }

    private fun type(label: String, text: String) {
        // Matches an editable node whose content description equals the given label; callers pass
        // the placeholder text shown in the field.
        rule.onNode(hasSetTextAction() and hasContentDescription(label)).performTextInput(text)
        rule.waitForIdle()
    }

    /**
     * Waits until the app's busy marker is null and the onboarding model is not working; screen,
     * questions and summary are read only after this.
     */
    private fun settle(model: AppModel) = rule.await { model.busy == null && !model.onboarding.working }

    /** Answers the input fields, the notice and the questions, and confirms the bundle. */
    private fun answerInterview(model: AppModel, fields: List<Pair<String, String>>) {
        // Each field is filled and confirmed in turn, so the list order must match the order in
        // which the interview asks; after the last one the interview must be on the notice screen.
        fields.forEach { (placeholder, text) -> type(placeholder, text); tap("Продолжить") }
        assertEquals("notice", model.onboarding.screen)
        tap("Всё верно, продолжить")
        settle(model)
        // Questions come from the model's list, text-only ones answered by typing and others with
        // their first option, so the test does not depend on how many questions the server sends.
        model.onboarding.questions.forEach { question ->
            if (question.textOnly) type("Ваш ответ…", "Своими словами о вопросе") else tap(question.options.first())
            tap("Далее")
        }
        tap("Всё верно, продолжить")
        settle(model)
        assertEquals("summary", model.onboarding.screen)
    }

    @Test fun celebrationStarterProfileAndGoalInterviewsEndOnHomeWithTheGoal() {
        val session = Harness.register()
        Harness.storeSession(session)
        Harness.justRegistered(session)
        val model = Harness.model(Harness.launch())
        rule.awaitRoute(model, "registration_celebration")
        tap("Продолжить")
        rule.awaitRoute(model, "starter")
        tap("Рассказать о себе")
        rule.awaitRoute(model, "profile_onboarding")
        settle(model)
        // Three characters leave Continue disabled and canContinue false; appending the rest of
        // the schedule makes the text long enough to continue.
        type("Мой график…", "abc")
        rule.onNode(hasText("Продолжить")).assertIsNotEnabled()
        assertFalse(model.onboarding.canContinue)
        type("Мой график…", " — будни с 9 до 18")
        tap("Продолжить")
        answerInterview(model, listOf("Мне интересно…" to "бег, чтение, шахматы", "Когда трудно я…" to "откладываю дела на потом"))
        // Takes the edit path from the summary; the typed correction must come back as the
        // summary's character text.
        tap("Изменить")
        tap("Внести изменения")
        type("Что нужно изменить?", "Я скорее жаворонок")
        tap("Перейти к вопросам")
        settle(model)
        assertEquals("Я скорее жаворонок", model.onboarding.summary.text("character"))
        tap("Всё верно")
        settle(model)
        assertEquals("done", model.onboarding.screen)
        tap("Отлично")
        rule.awaitRoute(model, "starter")
        tap("Поставить цель")
        rule.awaitRoute(model, "onboarding")
        settle(model)
        answerInterview(model, listOf(
            "Я хочу…" to "Пробежать полумарафон к осени без травм и в хорошем темпе",
            "Я уже…" to "бегаю по 5 км",
            "У меня…" to "три вечера в неделю",
            "Для меня это…" to "проверка характера",
            "Моя цель связана с…" to "спортом, здоровьем и привычкой держать слово перед собой",
        ))
        tap("Всё верно")
        settle(model)
        assertEquals("goals", model.onboarding.screen)
        tap("Продолжить")
        settle(model)
        assertEquals("preview", model.onboarding.screen)
        tap("Приступить к цели")
        tap("Подтвердить цель")
        settle(model)
        // The confirmed goal shows a received amount of 300 before plan_intro opens.
        rule.onNodeWithText("Получено 300").assertExists()
        tap("Отлично")
        rule.awaitRoute(model, "plan_intro")
        // Exactly one goal must exist, and its title and every task title must be on screen.
        assertEquals(1, model.goals.size)
        assertTrue(model.goals.single().title.startsWith("Пробежать полумарафон"))
        assertTrue(model.tasks.isNotEmpty())
        rule.onNodeWithText(model.goals.single().title).assertExists()
        model.tasks.forEach { rule.onNodeWithText(it.title).assertExists() }
        // Starting onboarding again with that goal in place opens subscriptions instead, the
        // plan-limit case this class checks.
        model.beginOnboarding()
        rule.awaitRoute(model, "subscriptions")
    }

    @Test fun aJournaledCommandIsResentWithItsRequestIdAndDroppedOnAStaleRevision() {
        val session = Harness.register()
        Harness.storeSession(session)
        val model = Harness.model(Harness.launch())
        rule.awaitRoute(model, "home")
        val id = session.getJSONObject("account").getString("account_id")
        // Must be spelled exactly as the app spells its journal key for this account's
        // personalization command, or the app would not find the entry.
        val key = "interview:v3:https://api.service.example:personalization:$id:command"
        val raw = JSONObject().put("schedule", "будни вечером").put("interests", "чтение").put("difficulties", "усталость")
        val journal = JSONObject().put("action", "personalization.start")
            .put("payload", JSONObject().put("raw", raw).put("revision", 1).put("request_id", "6f1c2a52-1d1e-4f7a-9a57-0d7c1e9b2a10"))
        // commit writes synchronously, so the journal exists before editProfile opens the flow,
        // which must then offer to retry it as pending.
        model.preferences.edit().putString(key, journal.toString()).commit()
        model.editProfile()
        rule.awaitRoute(model, "profile_onboarding")
        settle(model)
        assertTrue(model.onboarding.hasPending)
        // Retrying resends the journaled command with its request_id; afterwards nothing is
        // pending and the questions screen is open.
        tap("Повторить")
        settle(model)
        assertEquals("questions", model.onboarding.screen)
        assertFalse(model.onboarding.hasPending)
        // The same request again is answered from the first reply; a stale journal is dropped on open.
        val token = session.getString("access_token")
        val again = Harness.call("POST", "/api/v1/action", JSONObject().put("action", "personalization.start").put("payload", journal.getJSONObject("payload")), token)
        // The payload still says revision 1, but the reply carries revision 2, so the journal
        // written next is behind the server.
        assertEquals(2, again.getJSONObject("data").getInt("revision"))
        // Rewriting that revision-1 journal and reopening the flow must drop it silently: no retry
        // is offered and the key is gone from preferences.
        model.preferences.edit().putString(key, journal.toString()).commit()
        model.onboarding.exit()
        rule.awaitRoute(model, "account")
        model.editProfile()
        rule.awaitRoute(model, "profile_onboarding")
        settle(model)
        assertFalse(model.onboarding.hasPending)
        assertFalse(model.preferences.contains(key))
    }

    @Test fun onboardingPolicyCountsTrimmedCodePointsAgainstTheLimits() {
        // "    abcd " trims to 4 characters, under the minimum of 5; five emoji count as 5 code
        // points though they take 10 UTF-16 units, so they pass; 11 x's exceed the maximum of 10;
        // limit keeps the first 10 of 12.
        assertFalse(OnboardingPolicy.valid("    abcd ", 5, 10))
        assertTrue(OnboardingPolicy.valid(" 😀😀😀😀😀 ", 5, 10))
        assertFalse(OnboardingPolicy.valid("x".repeat(11), 5, 10))
        assertEquals("x".repeat(10), OnboardingPolicy.limit("x".repeat(12), 10))
    }
}
