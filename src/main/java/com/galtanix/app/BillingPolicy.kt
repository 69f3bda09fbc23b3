/*
 * Gathers billing rules that hold no state: ruble formatting, payment-link vetting, and mapping
 * plan codes to titles, ranks, token allowances and discounts. discount is derived from rank, so
 * adding a plan code to rank also changes its discount. Unknown codes reach the else branches,
 * which give rank 0, allowance 0 and no discount. offeredPlans filters a BillingProduct catalog
 * down to plan codes.
 */
package com.galtanix.app

import java.math.BigDecimal
import java.net.URI
import java.text.NumberFormat
import java.util.Currency
import java.util.Locale

object BillingPolicy {
    val definitiveCheckoutErrors = setOf(
        "PRICE_CHANGED", "BAD_PRODUCT", "BAD_PRICE", "BAD_ORDER",
        "PLAN_NOT_AVAILABLE", "PLAN_NOT_READY", "PENDING_SUBSCRIPTION",
        "CATALOG_VERSION_REQUIRED",
    )

    /**
     * Unparseable input gives the dash instead of throwing; whole amounts print without decimals
     * because the minimum fraction digits is 0.
     */
    fun money(raw: String): String = raw.toBigDecimalOrNull()?.let {
        NumberFormat.getCurrencyInstance(Locale.forLanguageTag("ru-RU")).apply {
            currency = Currency.getInstance("RUB")
            minimumFractionDigits = 0
            maximumFractionDigits = 2
        }.format(it)
    } ?: "—"

    fun paymentURL(raw: String?): String? = runCatching {
        val u = URI(raw ?: return null)
        val d = u.host?.lowercase(Locale.ROOT) ?: return null
        val allowed = d == "yoomoney.ru" || d.endsWith(".yoomoney.ru") ||
            d == "yookassa.ru" || d.endsWith(".yookassa.ru")
        raw.takeIf { u.scheme == "https" && u.rawUserInfo == null && u.port in setOf(-1, 443) && allowed }
    }.getOrNull()

    fun title(plan: String): String = when (plan) {
        "telegram_beta" -> "Тризор Pro"
        "start" -> "Тризор Start"
        "pro" -> "Форсированный Тризор"
        "max" -> "Летящий Тризор"
        else -> "Ритмичный Тризор"
    }

    fun rank(plan: String): Int = when (plan) {
        "max" -> 2
        "pro", "telegram_beta", "start" -> 1
        else -> 0
    }

    fun allowance(plan: String): Int = when (plan) {
        "max" -> 4200
        "pro" -> 2800
        "telegram_beta" -> 1600
        "start" -> 1000
        else -> 0
    }

    /**
     * For example "pro" has rank 1 and gets 10, "max" has rank 2 and gets 20.
     */
    fun discount(plan: String): Int = when (rank(plan)) {
        1 -> 10
        2 -> 20
        else -> 0
    }

    fun offeredPlans(
        products: List<BillingProduct>,
        currentPlan: String,
        currentGoals: Int,
        higherOnly: Boolean,
        paid: Boolean,
    ): List<String> {
        // Keeps half-year subscriptions for plans other than the current one, and with higherOnly
        // only those allowing more goals; distinct merges several products of one plan.
        val subscriptionPlans = products
            .filter {
                it.kind == "subscription" &&
                    it.period == "halfyear" &&
                    it.plan != currentPlan &&
                    (!higherOnly || it.goals > currentGoals)
            }
            .map { it.plan }
            .distinct()
        // "free" is offered only when lower plans are allowed and the user currently pays.
        return if (!higherOnly && paid) subscriptionPlans + "free" else subscriptionPlans
    }

    /**
     * "10.50" passes, while "0" and "1.005" fail; a non-number gives null, and == true turns that
     * into false.
     */
    fun validAmount(raw: String): Boolean =
        raw.toBigDecimalOrNull()?.let { it > BigDecimal.ZERO && it.scale() <= 2 } == true
}
