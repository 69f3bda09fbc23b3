package com.galtanix.app

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import com.galtanix.app.Harness.await
import com.galtanix.app.Harness.awaitRoute
import com.galtanix.app.Harness.tap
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

/** The assistant chat, the token wallet and its history, banners and retry. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class ChatTest {
    /**
     * The empty rule launches no activity itself: Harness.launch starts MainActivity, and the rule
     * only finds and drives its nodes.
     */
    @get:Rule val rule = createEmptyComposeRule()

    @Before fun setUp() = Harness.prepare()

    @After fun tearDown() = Harness.finish()

    private fun tap(text: String) = rule.tap(text)

    /**
     * The default argument registers a fresh account, so each call without a session is a new
     * user. The session must be stored before launch so MainActivity starts signed in. The method
     * returns only once the route is home and busy is null.
     */
    private fun start(session: JSONObject = Harness.register()): AppModel {
        Harness.storeSession(session)
        val model = Harness.model(Harness.launch())
        rule.awaitRoute(model, "home")
        return model
    }

    /**
     * Targets the one node that has both a text-setting action and the "Сообщение" description,
     * then presses the send icon. It only waits for busy to clear and never confirms an approval,
     * so callers check for one or tap "Подтвердить" themselves.
     */
    private fun send(model: AppModel, text: String) {
        rule.onNode(hasSetTextAction() and hasContentDescription("Сообщение")).performTextInput(text)
        rule.onNodeWithContentDescription("paperplane").performClick()
        rule.await { model.busy == null }
    }

    /**
     * The introduction is still unseen here, so "Начать" must be tapped before the input works.
     * The quoted maximum is 3_000_000 microtokens, which the banner shows as "Списано: 3 токенов",
     * so one token is 1_000_000 microtokens. For example, a wallet of 10_000_000 is expected to
     * drop to 7_000_000.
     */
    @Test fun introductionShowsOnceThenAQuotedMessageStreamsAReplyAndStaysInHistory() {
        val session = Harness.register()
        // This is a var because the model is replaced after the relaunch further down.
        var model = start(session)
        model.mainTab("chat")
        rule.waitForIdle()
        tap("Начать")
        rule.await { model.busy == null && !model.assistantIntroduction }
        val before = model.wallet!!.getLong("available_microtokens")
        send(model, "Как не бросить бег зимой?")
        assertNotNull(model.approval)
        assertEquals(3_000_000, model.approval!!.maximum)
        tap("Подтвердить")
        // Two messages means the question plus one reply, and the reply is expected to quote the
        // question.
        rule.await { !model.chatBusy && model.busy == null && model.messages.size == 2 }
        assertTrue(model.messages[1].blocks.first().text("text").contains("Как не бросить бег зимой?"))
        // The wallet may update after the reply lands, so the exact charge is awaited rather than
        // asserted at once.
        rule.await { model.wallet?.getLong("available_microtokens") == before - 3_000_000 }
        // The charge notice stands above the chat and leaves the tier row to take the first tap.
        rule.onNodeWithText("Списано: 3 токенов").assertIsDisplayed()
        tap("Мастермайнд")
        assertEquals("mastermind", model.tier)
        // Closing the activities and launching again on the same stored session checks that both
        // messages and the dismissed introduction come back from storage or the server.
        Harness.finish()
        model = Harness.model(Harness.launch())
        rule.awaitRoute(model, "home")
        model.mainTab("chat")
        rule.await { model.busy == null && model.messages.size == 2 }
        assertFalse(model.assistantIntroduction)
        assertEquals("Как не бросить бег зимой?", model.messages[0].text)
    }

    @Test fun blankMessagesAreNotSentAndTheTierChangesWhatIsSent() {
        val model = start()
        // Marks the introduction as seen in the model's own preferences, so the chat opens
        // straight on the input. The key holds the account id, so the flag is per account.
        model.preferences.edit().putBoolean("assistant_intro:${model.account!!.id}", true).commit()
        model.mainTab("chat")
        rule.await { model.busy == null }
        // A whitespace-only message must not reach the quote step at all, so no approval appears.
        send(model, "   ")
        assertNull(model.approval)
        // Changing the tier before typing changes both the quoted payload and the price. Scout
        // quotes 1_000_000 here, against 3_000_000 in the first test.
        model.selectTier("scout")
        rule.waitForIdle()
        // Typed by hand instead of through send, so the wait can also require the approval to
        // appear.
        rule.onNode(hasSetTextAction() and hasContentDescription("Сообщение")).performTextInput("Коротко")
        rule.onNodeWithContentDescription("paperplane").performClick()
        rule.await { model.busy == null && model.approval != null }
        assertEquals("scout", model.approval!!.request.payload.text("tier"))
        assertEquals(1_000_000, model.approval!!.maximum)
    }

    @Test fun aRequestCutOffMidwayStaysPendingAndIsRecoveredOrCancelledFromTheTokensScreen() {
        val model = start()
        model.preferences.edit().putBoolean("assistant_intro:${model.account!!.id}", true).commit()
        model.mainTab("chat")
        rule.await { model.busy == null }
        repeat(2) { round ->
            send(model, "Вопрос номер ${round + 1}")
            assertNotNull(model.approval)
            Harness.backend.stop()
            tap("Подтвердить")
            // The longer timeout leaves room for the failed connection to give up.
            rule.await(30_000) { !model.chatBusy && model.busy == null }
            Harness.restartBackend(model)
            assertNotNull(model.pending)
            model.billing.open("tokens")
            rule.awaitRoute(model, "tokens")
            if (round == 0) {
                tap("Восстановить сохранённый запрос")
                rule.await { model.busy == null && model.pending == null }
                assertTrue(model.messages.last().blocks.first().text("text").contains("Вопрос номер 1"))
            } else {
                tap("Отменить запрос")
                rule.await { model.busy == null && model.pending == null }
            }
            model.back()
            rule.awaitRoute(model, "home")
        }
    }

    /**
     * Seeds the history through the API, not the UI. The start plan and the community claim fund
     * the wallet, and each of the 7 rounds quotes and then sends a scout message. Each round uses
     * one shared operation_id, so the quote and the send belong together.
     */
    @Test fun tokenHistoryPagesLoadToTheEnd() {
        val session = Harness.register()
        Harness.subscribe(session, "start")
        val token = session.getString("access_token")
        Harness.call("POST", "/api/v1/mobile/community/claim", JSONObject(), token)
        repeat(7) {
            val id = java.util.UUID.randomUUID().toString()
            val payload = JSONObject().put("message", "Вопрос $it").put("tier", "scout").put("operation_id", id)
            Harness.action(token, "tokens.quote", JSONObject().put("operation_id", id).put("action", "chat.send").put("payload", payload))
            Harness.action(token, "chat.send", payload)
        }
        val model = start(session)
        model.billing.open("tokens")
        rule.awaitRoute(model, "tokens")
        rule.await { !model.billing.tokenHistoryLoading && model.billing.tokenEntries.isNotEmpty() }
        // Pages start at 1 for the first load, and the loop taps "Показать ещё" until tokenNext is
        // null. Reaching more than one page proves the cursor was followed.
        var pages = 1
        while (model.billing.tokenNext != null) {
            tap("Показать ещё")
            rule.await { !model.billing.tokenHistoryLoading }
            pages++
        }
        val ids = model.billing.tokenEntries.map { it.getLong("id") }
        // If the list equals its distinct copy, no entry was loaded twice across pages.
        assertEquals(ids.distinct(), ids)
        // Reserve and release events are expected to be kept out of the visible history. That
        // leaves 8 entries, one more than the sends.
        assertTrue(model.billing.tokenEntries.none { it.text("event") in setOf("reserve", "release") })
        assertEquals(8, model.billing.tokenEntries.size)
        assertTrue(pages > 1)
    }

    /**
     * Uses the mastermind tier so the wallet runs out within 8 rounds. Sending stops once
     * balanceBlocked is set, and the wait afterwards allows for the last charge to land.
     */
    @Test fun aBalanceThatCannotCoverTheQuoteShowsTheBalanceBlock() {
        val session = Harness.register()
        val model = start(session)
        model.preferences.edit().putBoolean("assistant_intro:${model.account!!.id}", true).commit()
        model.selectTier("mastermind")
        model.mainTab("chat")
        rule.await { model.busy == null }
        repeat(8) {
            if (!model.balanceBlocked) send(model, "Вопрос $it")
            // The approval is null when the send was skipped or refused, so the confirm tap runs
            // only while one is pending.
            model.approval?.let { tap("Подтвердить"); rule.await { !model.chatBusy && model.busy == null } }
        }
        rule.await { model.balanceBlocked }
        rule.onNodeWithText("Недостаточно токенов").assertExists()
        tap("Пополнить")
        rule.awaitRoute(model, "tokens")
    }

    /**
     * The first failing refresh sets error, and tapping its text dismisses it. A second failing
     * refresh brings the error back. After the restart, "Повторить" reruns that refresh. The goal
     * was added through the API, so it shows only after a refresh that succeeds.
     */
    @Test fun anErrorBannerOffersRetryOfTheLastAction() {
        val session = Harness.register()
        val model = start(session)
        val goal = Harness.addGoal(session, "Пробежать десять километров за час к лету")
        Harness.backend.stop()
        model.refresh()
        rule.await { model.error != null && model.busy == null }
        tap(model.error!!)
        assertNull(model.error)
        model.refresh()
        rule.await { model.error != null && model.busy == null }
        Harness.restartBackend(model)
        tap("Повторить")
        rule.await { model.busy == null }
        assertNull(model.error)
        assertEquals(listOf(goal), model.goals.map { it.title })
    }

    /**
     * The local "sending:1" message matches the server's "history:0" with the same sender and
     * text. Its key is kept and only the server's reply is appended. Two identical server messages
     * with no local ones keep both, and the second gets the "history:0:new:1" key.
     */
    @Test fun chatHistoryReconcilesTheSentMessageWithTheServersCopy() {
        val sent = ChatMessage("sending:1", true, "Привет", emptyList())
        val server = listOf(ChatMessage("history:0", true, "Привет", emptyList()), ChatMessage("history:1", false, "", listOf(JSONObject().put("text", "Ответ"))))
        val merged = reconcileChatHistory(listOf(sent), server)
        assertEquals(listOf("sending:1", "history:1"), merged.map { it.key })
        assertEquals("Ответ", merged[1].blocks.first().text("text"))
        assertEquals(listOf("history:0", "history:0:new:1"), reconcileChatHistory(emptyList(), listOf(server[0], server[0])).map { it.key })
    }
}
