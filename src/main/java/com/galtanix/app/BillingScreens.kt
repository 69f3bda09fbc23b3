package com.galtanix.app

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType

/** BillingController's routes: plans, subscriptions, purchase, tokens, help and the plan limit. */
@Composable
fun BillingScreen(model: AppModel) {
    val billing = model.billing
    val context = LocalContext.current
    LaunchedEffect(Unit) { billing.load() }
    // The checkout's confirmation page opens in the browser once, then the order can be checked.
    LaunchedEffect(billing.browserURL) {
        val url = billing.browserURL ?: return@LaunchedEffect
        try { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)); billing.browserConsumed() }
        catch (_: Exception) { billing.browserFailed() }
    }
    if (model.route == "tokens") return TokensScreen(model)
    val title = when (model.route) { "purchase" -> BillingPolicy.title(billing.selectedPlan); "billing_help" -> BillingCopy.helpTitle(billing.helpTopic); "plan_limit" -> "Лимит целей"; else -> "Тарифы" }
    Page(title, onBack = model::back) {
        BillingStatus(model)
        when (model.route) {
            "billing_help" -> Text(BillingCopy.helpText(billing.helpTopic), style = T.text(16))
            "plan_limit" -> {
                Muted("На вашем тарифе больше целей не поместится. Текущая цель сохранится.")
                if (billing.allowed) Primary("Посмотреть тарифы") { billing.showPlans(true) }
            }
            "purchase" -> Purchase(model)
            else -> Plans(model)
        }
    }
}

@Composable
private fun BillingStatus(model: AppModel) {
    val billing = model.billing
    billing.error?.let { ErrorBox(it, CatalogRefresh(billing)) }
    billing.notice?.let { Muted(it) }
    billing.tokenAward?.let { award ->
        SurfaceCard(color = T.soft) {
            Text("+${BillingCopy.number(award.amount)} токенов", style = T.text(24, FontWeight.Bold))
            Secondary("Отлично", onClick = BillingPaymentDismissAward(billing))
        }
    }
    billing.order?.takeIf { !it.terminal }?.let { order ->
        SurfaceCard {
            Text("Заказ: ${order.title}", style = T.text(16, FontWeight.SemiBold))
            Muted("${BillingPolicy.money(order.amount)} · ожидает оплаты")
            Secondary("Проверить оплату", !billing.busy) { billing.check(order) }
        }
    }
    if (billing.draft != null && !billing.paying) Secondary("Повторить оплату") { billing.retryPurchase() }
}

@Composable
private fun Plans(model: AppModel) {
    val billing = model.billing
    val help = if (model.route == "plans") PlansHelp(billing) else SubscriptionsHelp(billing)
    LaunchedEffect(Unit) { billing.loadHistory(true) }
    Muted("Сейчас: ${BillingPolicy.title(model.entitlement.plan)}")
    if (!billing.allowed) Muted("Оплата в приложении недоступна.")
    billing.availablePlans.filter { it != "free" }.forEach { plan ->
        SurfaceCard(onClick = { billing.choose(plan) }) {
            Text(BillingPolicy.title(plan), style = T.text(18, FontWeight.Bold))
            Text(BillingCopy.tagline(plan), style = T.text(15, FontWeight.SemiBold))
            Muted(BillingCopy.audience(plan))
            billing.catalog?.subscriptionTerms(plan)?.forEach { term -> Muted("${term.title}: ${BillingPolicy.money(term.amount)}") }
        }
    }
    billing.pendingOrders.forEach { order ->
        SurfaceCard(onClick = { billing.continueOrder(order) }) { Text("Продолжить оплату: ${order.title}", style = T.text(15)) }
    }
    TextButton(onClick = { help("goals") }) { Text(BillingCopy.helpTitle("goals"), color = T.blue) }
    TextButton(onClick = { help("tokens") }) { Text(BillingCopy.helpTitle("tokens"), color = T.blue) }
    Text("История платежей", style = T.text(18, FontWeight.Bold))
    billing.historyError?.let { Muted(it) }
    billing.payments.forEach { payment -> Muted("${payment.text("title")} · ${BillingPolicy.money(payment.text("amount"))} · ${paymentStatuses[payment.text("status")] ?: payment.text("status")}") }
    if (billing.paymentNext != null) Secondary("Показать ещё", !billing.historyLoading) { billing.loadHistory(false) }
}

/** The server's payment statuses in the UI's words; one it doesn't name is shown as it comes. */
private val paymentStatuses = mapOf("unpaid" to "ожидает оплаты", "paid" to "оплачен", "canceled" to "отменён")

@Composable
private fun Purchase(model: AppModel) {
    val billing = model.billing
    val terms = billing.catalog?.subscriptionTerms(billing.selectedPlan).orEmpty()
    terms.forEach { term ->
        Choice("${term.title} — ${BillingPolicy.money(term.amount)}", term.period == billing.selectedPeriod) { billing.selectPeriod(term.period) }
    }
    terms.firstOrNull { it.period == billing.selectedPeriod }?.let { product ->
        Primary("Оплатить ${BillingPolicy.money(product.amount)}", billing.allowed && !billing.busy && product.canBuy) { billing.purchase(product) }
    }
}

/** A token pack of any size from the catalog's minimum, priced by BillingCatalog.tokenProduct. */
@Composable
internal fun TokenTopUp(model: AppModel) {
    val billing = model.billing
    val catalog = billing.catalog ?: return
    var amount by remember { mutableStateOf("") }
    Text("Пополнить", style = T.text(18, FontWeight.Bold))
    Field("Количество токенов", amount, { amount = it.filter(Char::isDigit).take(7) }, keyboard = KeyboardType.Number)
    val product = amount.toIntOrNull()?.let(catalog::tokenProduct)
    if (amount.isNotEmpty() && product == null) Muted("Минимум ${BillingCopy.number(catalog.minimum)} токенов.")
    Row(Modifier.fillMaxWidth()) {
        Primary(product?.let { "Купить за ${BillingPolicy.money(it.amount)}" } ?: "Купить", product != null && billing.allowed && !billing.busy) { product?.let(billing::purchase) }
    }
    BillingStatus(model)
}
