package com.galtanix.app

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import com.galtanix.app.Harness.await
import com.galtanix.app.Harness.awaitRoute
import com.galtanix.app.Harness.tap
import java.time.LocalDate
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

/** The day plan, task results, explanations, the daily report and goals. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class HomeTest {
    @get:Rule val rule = createEmptyComposeRule()

    @Before fun setUp() = Harness.prepare()

    @After fun tearDown() = Harness.finish()

    private fun tap(text: String) = rule.tap(text)

    /** A signed-in user whose goals the stand-in holds; returns the model once home has loaded. */
    private fun signedIn(goals: List<String> = listOf("Читать по 20 страниц в день до конца года без пропусков"), plan: String? = null, block: (JSONObject) -> Unit = {}): Pair<AppModel, JSONObject> {
        val session = Harness.register()
        // The plan is bought before the goals are added, and block runs after both. A test can
        // therefore change the account, for example end its subscription, after its goals exist
        // but before the app first loads.
        plan?.let { Harness.subscribe(session, it) }
        goals.forEach { Harness.addGoal(session, it) }
        block(session)
        Harness.storeSession(session)
        val model = Harness.model(Harness.launch())
        rule.awaitRoute(model, "home")
        return model to session
    }

    @Test fun completingATaskAsksItsResultQuestionWhichTakesOneOption() {
        val (model, _) = signedIn()
        val task = model.tasks.first()
        rule.onNodeWithText(task.title).assertExists()
        // Ticking the done control opens the task_result route instead of marking the task at
        // once.
        rule.onNodeWithContentDescription("Выполнено: ${task.title}").performScrollTo().performClick()
        rule.awaitRoute(model, "task_result")
        tap("Получилось")
        // The question takes one option, so "Частично" replaces the earlier choice and only
        // "partly" is left in ids.
        tap("Частично")
        assertEquals(listOf("partly"), model.homeFlow.answer.ids)
        tap("Сохранить")
        rule.awaitRoute(model, "home")
        assertTrue(model.tasks.first { it.id == task.id }.done)
        assertEquals("partly", Harness.action(Harness.backendToken(model), "task.result.question", JSONObject().put("task_id", task.id)).getJSONObject("answer").getJSONArray("option_ids").getString(0))
    }

    @Test fun pastAndComingDaysAreShownReadOnly() {
        val (model, _) = signedIn()
        val yesterday = LocalDate.parse(model.today).minusDays(1)
        // The day strip is tapped by its day-of-month text, and tap takes the first node showing
        // it.
        tap("${yesterday.dayOfMonth}")
        rule.await { model.selectedDate == yesterday.toString() }
        assertTrue(model.readOnly)
        rule.onNodeWithText("Прошедший день: только просмотр.").assertExists()
        assertEquals(0, rule.onAllNodesWithText("Разобрать").fetchSemanticsNodes().size)
        // Toggling on a read-only day is expected to change nothing, so done stays false once busy
        // clears.
        model.toggle(model.visibleTasks.first())
        rule.await { model.busy == null }
        assertFalse(model.visibleTasks.first().done)
        val tomorrow = LocalDate.parse(model.today).plusDays(1)
        tap("${tomorrow.dayOfMonth}")
        rule.await { model.selectedDate == tomorrow.toString() }
        assertTrue(model.readOnly)
        rule.onNodeWithText("Предстоящий день: только просмотр.").assertExists()
        rule.onNodeWithText(model.visibleTasks.first().title).assertExists()
        assertEquals(0, rule.onAllNodesWithText("Разобрать").fetchSemanticsNodes().size)
    }

    /**
     * The price is shown before any charge: an explanation quotes 2_000_000 microtokens, displayed
     * as "До 2 токенов". After confirming, the wallet is expected to fall by exactly that amount,
     * and the info line reads "Списано: 2 токенов".
     */
    @Test fun explainingATaskShowsThePriceThenTheExplanationAndChargesTheWallet() {
        val (model, _) = signedIn()
        val before = model.wallet!!.getLong("available_microtokens")
        tap("Разобрать")
        rule.await { model.approval != null && model.busy == null }
        rule.onNodeWithText("До 2 токенов", substring = true).assertIsDisplayed()
        tap("Подтвердить")
        rule.await { model.busy == null && model.tasks.first().explanation != null }
        assertEquals(before - 2_000_000, model.wallet!!.getLong("available_microtokens"))
        assertEquals("Списано: 2 токенов", model.info)
        tap("Показать разбор")
        rule.onNodeWithText("Зачем это нужно").assertExists()
    }

    /**
     * The report is reachable once a task has a saved result. Saving the report leads to a
     * reflection step, and closing it without feedback completes the flow. Back on home, the day
     * is marked reported and today is in reportedDates.
     */
    @Test fun theDailyReportClosesTheDay() {
        val (model, _) = signedIn()
        rule.onNodeWithContentDescription("Выполнено: ${model.tasks.first().title}").performScrollTo().performClick()
        rule.awaitRoute(model, "task_result")
        tap("Получилось")
        tap("Сохранить")
        rule.awaitRoute(model, "home")
        tap("Подвести итоги дня")
        rule.awaitRoute(model, "report")
        tap("Получилось")
        tap("Сохранить")
        rule.await { model.homeFlow.isReflection && model.busy == null }
        tap("Закрыть без отзыва")
        rule.await { model.homeFlow.completed && model.busy == null }
        tap("На главную")
        rule.awaitRoute(model, "home")
        assertTrue(model.reported)
        assertTrue(model.today in model.reportedDates)
        rule.onNodeWithText("День закрыт. Итоги сохранены.").assertExists()
    }

    /**
     * The detail is awaited until it stops loading and has a chosen option. Deleting the only goal
     * is expected to empty the task list too.
     */
    @Test fun aGoalOpensItsDetailAndDeletingItRemovesItFromHome() {
        val (model, _) = signedIn()
        val goal = model.goals.single()
        model.mainTab("goals")
        tap(goal.title)
        rule.awaitRoute(model, "goal_detail")
        rule.await { !model.goalDetail.loading }
        assertNotNull(model.goalDetail.chosen)
        rule.onNodeWithText("Конкретная").assertExists()
        model.back()
        rule.awaitRoute(model, "home")
        tap("Удалить")
        tap("Удалить цель")
        rule.await { model.goals.isEmpty() && model.busy == null }
        assertTrue(model.tasks.isEmpty())
    }

    @Test fun goalsCanBeReorderedAgainAfterTheScreenIsReopened() {
        val (model, session) = signedIn(listOf("Первая цель: пробежать десять километров за час", "Вторая цель: выучить сто английских слов за месяц"), plan = "start")
        val titles = model.goals.map { it.title }
        model.mainTab("goals")
        // Each round opens the screen on the saved order and moves its first goal down.
        listOf(titles, titles.reversed()).forEach { saved ->
            tap("Изменить приоритеты")
            rule.awaitRoute(model, "goal_priority")
            rule.onNodeWithText("1. ${saved[0]}").assertExists()
            // onNodeWithContentDescription fails unless exactly one node matches. With two goals,
            // only the first is expected to offer arrowDown.
            rule.onNodeWithContentDescription("arrowDown").performClick()
            tap("Сохранить")
            rule.awaitRoute(model, "home")
            assertEquals(saved.reversed(), Harness.action(session.getString("access_token"), "goal.list").objects("goals").map { it.text("title") })
        }
    }

    /**
     * Ending the subscription inside block means the app first loads already past it. It is
     * expected to ask for an active goal, lock the chosen one, freeze the rest, and leave only the
     * kept goal's tasks.
     */
    @Test fun afterTheSubscriptionEndsTheFocusChoiceKeepsOneGoalActive() {
        val (model, _) = signedIn(listOf("Первая цель: пробежать десять километров за час", "Вторая цель: выучить сто английских слов за месяц"), plan = "start") { session ->
            Harness.call("POST", "/stub/subscription/end?email=${session.getJSONObject("account").getString("email")}")
        }
        rule.onNodeWithText("Выберите активную цель").performClick()
        rule.awaitRoute(model, "goal_focus")
        val kept = model.homeFlow.focus.objects("goals")[1].text("goal_id")
        tap(model.homeFlow.focus.objects("goals")[1].text("title"))
        rule.awaitRoute(model, "home")
        assertEquals(kept, model.homeFlow.focus.text("locked_goal_id"))
        assertEquals(listOf(kept), model.goals.filterNot { it.frozen }.map { it.id })
        assertTrue(model.tasks.all { it.goalId == kept })
    }

    /**
     * In single mode a second select replaces the first, so "a" then "b" gives ["b"]. Writing text
     * drops any chosen ids. An id missing from the options is invalid. limitText(2) keeps "a😀",
     * which is two characters but three UTF-16 units, so the emoji is not split.
     */
    @Test fun resultAnswersFollowTheirQuestionsMode() {
        val single = ResultAnswerPolicy.select(ResultAnswerPolicy.select(ResultAnswer(), "a", "single"), "b", "single")
        assertEquals(listOf("b"), single.ids)
        assertFalse(ResultAnswerPolicy.valid(ResultAnswer(listOf("a", "b")), "single"))
        assertFalse(ResultAnswerPolicy.valid(ResultAnswer(listOf("a"), "и текст"), "single"))
        assertEquals(ResultAnswer(emptyList(), "текст"), ResultAnswerPolicy.write(ResultAnswer(listOf("a")), "текст", "single"))
        assertEquals(listOf("a", "b"), ResultAnswerPolicy.select(ResultAnswerPolicy.select(ResultAnswer(), "a", "multi"), "b", "multi").ids)
        assertFalse(ResultAnswerPolicy.valid(ResultAnswer(listOf("a")), "text"))
        assertFalse(ResultAnswerPolicy.validResult(ResultAnswer(listOf("x")), "single", mapOf("a" to "A")))
        assertEquals("a😀", ResultAnswerPolicy.limitText("a😀b", 2))
        assertTrue(ResultAnswerPolicy.resultTooLong(ResultAnswer(listOf("a"), "x".repeat(3_999)), mapOf("a" to "A")))
    }

    /**
     * With ids a, b, c, moving b by 1 lands at index 2. Moving c down, moving two steps, moving b
     * up past the locked a, and moving the locked a itself each return null.
     */
    @Test fun goalPrioritiesMoveOneStepAndNeverAcrossTheLockedGoal() {
        val ids = listOf("a", "b", "c")
        assertEquals(2, GoalPriorityPolicy.destination(ids, "b", 1, null))
        assertNull(GoalPriorityPolicy.destination(ids, "c", 1, null))
        assertNull(GoalPriorityPolicy.destination(ids, "b", 2, null))
        assertNull(GoalPriorityPolicy.destination(ids, "b", -1, "a"))
        assertNull(GoalPriorityPolicy.destination(ids, "a", 1, "a"))
    }

    /**
     * merge and confirm add closed dates per goal, and dates unions them over the given goals.
     * retain drops every goal outside the set, so g1 no longer closes 2026-01-01.
     */
    @Test fun reportClosuresMergeAndForgetGoneGoals() {
        val closures = ReportClosures().merge("g1", setOf("2026-01-01")).confirm("g1", "2026-01-02").merge("g2", setOf("2026-01-01"))
        assertTrue(closures.closes("g1", "2026-01-01") && closures.closes("g1", "2026-01-02"))
        assertEquals(setOf("2026-01-01", "2026-01-02"), closures.dates(setOf("g1", "g2")))
        assertFalse(closures.retain(setOf("g2")).closes("g1", "2026-01-01"))
    }
}
