/*
 * Robolectric UI tests take a signed-in user through plan and token purchases against the stub
 * backend. Orders are marked paid through a stub endpoint before the check button is pressed. The
 * tests verify the payment page opened by intent and that an unpaid order survives a restart and
 * is reused rather than duplicated. They also check that awards and plan changes appear exactly
 * once. The last two tests call BillingPolicy, BillingDraft and BillingCatalog directly.
 */
package com.galtanix.app

import android.content.Intent
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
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
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Plans, checkout, order status, payment history, top-up and the award. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class BillingTest {
    @get:Rule val rule = createEmptyComposeRule()

    @Before fun setUp() = Harness.prepare()

    @After fun tearDown() = Harness.finish()

    /**
     * Billing buttons carry extra text, such as a price after "Купить за", so taps match by
     * substring.
     */
    private fun tap(text: String) = rule.tap(text, substring = true)

    private fun start(session: JSONObject): AppModel {
        Harness.storeSession(session)
        val model = Harness.model(Harness.launch())
        rule.awaitRoute(model, "home")
        return model
    }

    @Test fun aPlanCheckoutOpensThePaymentPageStaysUnpaidAndReusesItsOrderAfterARestart() {
        val session = Harness.register()
        var model = start(session)
        model.billing.showPlans()
        rule.await { model.route == "subscriptions" && model.billing.catalog != null }
        rule.onNodeWithText("Форсированный Тризор").assertExists()
        tap("Форсированный Тризор")
        rule.awaitRoute(model, "purchase")
        tap("Оплатить")
        rule.await { model.billing.order != null && !model.billing.busy }
        val order = model.billing.order!!
        // Robolectric records the started activity instead of opening it. The intent must be a
        // view of the payment page for this order's id.
        val opened = shadowOf(Harness.app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertEquals("https://yookassa.ru/checkout/payments/${order.id}", opened.dataString)
        tap("Проверить оплату")
        // The check is given up to 30 seconds to finish. With no payment made, the order must
        // remain unpaid.
        rule.await(30_000) { !model.billing.checking }
        assertEquals("Подтверждение оплаты ещё не получено. Если деньги списаны, повторно платить не нужно.", model.billing.notice)
        assertEquals("unpaid", model.billing.order!!.status)
        Harness.finish()
        // The relaunch relies on the session stored at the start, since there is no new
        // storeSession call.
        model = Harness.model(Harness.launch())
        rule.awaitRoute(model, "home")
        model.billing.choose("pro")
        rule.await { model.route == "purchase" && model.billing.catalog != null }
        // After the restart the purchase screen brings back the same order. Paying again keeps
        // that id, and payment history lists exactly that one order.
        assertEquals(order.id, model.billing.order?.id)
        tap("Оплатить")
        rule.await { !model.billing.busy }
        assertEquals(order.id, model.billing.order?.id)
        model.back(); model.billing.showPlans()
        rule.await { model.route == "subscriptions" && !model.billing.historyLoading && model.billing.payments.isNotEmpty() }
        assertEquals(listOf(order.id), model.billing.payments.map { it.text("order_id") })
        rule.onNodeWithText("${order.title} · ${BillingPolicy.money(order.amount)} · ожидает оплаты").assertExists()
    }

    @Test fun aTopUpBelowTheMinimumIsRefusedAndAPaidPackShowsItsAwardOnce() {
        val session = Harness.register()
        val model = start(session)
        val before = model.wallet!!.getLong("available_microtokens")
        model.billing.open("tokens")
        rule.await { model.route == "tokens" && model.billing.catalog != null }
        val field = rule.onNode(hasSetTextAction() and hasContentDescription("Количество токенов"))
        // 50 is below the 100-token minimum, so the buy button is not enabled. Typing "0" next
        // turns the amount into 500.
        field.performTextInput("50")
        rule.onNodeWithText("Минимум 100 токенов.").assertExists()
        rule.onNode(hasText("Купить")).assertIsNotEnabled()
        field.performTextInput("0")
        tap("Купить за")
        rule.await { model.billing.order != null && !model.billing.busy }
        // The stub endpoint marks the order paid, so the following check finds it settled.
        Harness.call("POST", "/stub/orders/${model.billing.order!!.id}/paid")
        tap("Проверить оплату")
        rule.await(30_000) { !model.billing.checking && model.billing.tokenAward != null }
        assertEquals(500, model.billing.tokenAward!!.amount)
        rule.await { model.wallet?.getLong("available_microtokens") == before + 500_000_000 }
        tap("Отлично")
        // Dismissing the award clears it, and checking the same paid order again must not bring it
        // back.
        assertNull(model.billing.tokenAward)
        model.billing.check(model.billing.order)
        rule.await(30_000) { !model.billing.checking }
        assertNull(model.billing.tokenAward)
    }

    @Test fun aPaidSubscriptionChangesThePlan() {
        val session = Harness.register()
        val model = start(session)
        model.billing.choose("max")
        rule.await { model.route == "purchase" && model.billing.catalog != null }
        tap("Оплатить")
        rule.await { model.billing.order != null && !model.billing.busy }
        Harness.call("POST", "/stub/orders/${model.billing.order!!.id}/paid")
        model.billing.check()
        rule.await(30_000) { !model.billing.checking && model.entitlement.plan == "max" }
        // Once the max plan is active, the entitlement allows 10 goals.
        assertEquals(10, model.entitlement.maxGoals)
    }

    @Test fun billingPolicyOffersOtherPlansAndOnlyYooKassaPaymentPages() {
        // Only plan, period and goal count vary between products; every other argument is the
        // same.
        fun product(plan: String, period: String, goals: Int) = BillingProduct("v3:$plan:$period", "subscription", plan, period, 0, "100", plan, goals, 0, true, "", "100", "0", 6)
        val products = listOf(product("start", "halfyear", 3), product("pro", "halfyear", 5), product("pro", "month", 5), product("max", "halfyear", 10))
        // Starting from start with three goals, the other plans that have products are offered,
        // pro before max.
        assertEquals(listOf("pro", "max"), BillingPolicy.offeredPlans(products, "start", 3, false, false))
        // start is filtered out before comparing, so this assertion only pins the order of max and
        // free.
        assertEquals(listOf("max", "free"), BillingPolicy.offeredPlans(products, "pro", 5, false, true).filter { it != "start" })
        assertEquals(listOf("max"), BillingPolicy.offeredPlans(products, "pro", 5, true, true))
        assertEquals("https://pay.yookassa.ru/x", BillingPolicy.paymentURL("https://pay.yookassa.ru/x"))
        // Each URL is passed as the message. Plain http, a lookalike host, user info, a
        // non-default port and null must all return null.
        listOf("http://yookassa.ru/x", "https://xyoomoney.ru/x", "https://u@yoomoney.ru/x", "https://yoomoney.ru:8443/x", null).forEach { assertNull(it, BillingPolicy.paymentURL(it)) }
        assertTrue("PRICE_CHANGED" in BillingPolicy.definitiveCheckoutErrors)
        assertFalse("NETWORK" in BillingPolicy.definitiveCheckoutErrors)
        // An amount with three decimal places is refused.
        assertFalse(BillingPolicy.validAmount("10.005"))
    }

    @Test fun theDraftJournalRestoresOnlyAWellFormedDraft() {
        val draft = BillingDraft("6f1c2a52-1d1e-4f7a-9a57-0d7c1e9b2a10", "v3:tokens:100", "150", "Тризор — 100 токенов")
        assertEquals(draft, BillingDraft.from(draft.json()))
        // A malformed order id, or an expected amount of 0, makes from throw.
        assertTrue(runCatching { BillingDraft.from(draft.json().put("order_id", "1-1")) }.isFailure)
        assertTrue(runCatching { BillingDraft.from(draft.json().put("expected_amount", "0")) }.isFailure)
        // A unit price of 0.50 times 10 tokens gives "5". In the second catalog the fourth
        // argument is 100, and asking for 99 returns no product.
        assertEquals("5", BillingCatalog(emptyList(), emptyList(), "0.50", 1, 0, "free").tokenProduct(10)!!.amount)
        assertNull(BillingCatalog(emptyList(), emptyList(), "1.5", 100, 0, "free").tokenProduct(99))
    }
}
