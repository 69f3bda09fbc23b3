/*
 * Holds a billing catalog read from a JSON object and derives purchasable offers from it: the
 * subscription products for one plan, ordered by term, and token packs priced on demand from the
 * unit price.
 */
package com.galtanix.app

import java.math.BigDecimal
import org.json.JSONObject

data class BillingCatalog(
    val products: List<BillingProduct>,
    val orders: List<BillingOrder>,
    val unitPrice: String,
    val minimum: Int,
    val discount: Int,
    val plan: String,
) {
    /**
     * Takes the first matching subscription for each term in the fixed order month, halfyear,
     * year, and skips terms that have no product.
     */
    fun subscriptionTerms(plan: String): List<BillingProduct> =
        listOf("month", "halfyear", "year").mapNotNull { term ->
            products.firstOrNull { it.kind == "subscription" && it.plan == plan && it.period == term }
        }

    fun tokenProduct(quantity: Int): BillingProduct? = unitPrice.toBigDecimalOrNull()?.takeIf { it > BigDecimal.ZERO }?.let { price ->
        val min = minimum.coerceAtLeast(1)
        // The minimum counts as at least 1; for example, a price of "0.5" and a quantity of 10
        // give "5" as the stripped total and "5.0" as the unstripped one.
        if (quantity !in min..1_000_000) null
        else BillingProduct("v3:tokens:$quantity", "token_pack", plan, "", quantity, price.multiply(BigDecimal(quantity)).stripTrailingZeros().toPlainString(), "Тризор — $quantity токенов", 1, discount, true, "", price.multiply(BigDecimal(quantity)).toPlainString(), "0", 0)
    }

    companion object {
        /**
         * A missing minimum purchase defaults to 1, and a missing effective plan defaults to
         * "free".
         */
        fun from(j: JSONObject) = BillingCatalog(
            j.objects("products").map(BillingProduct::from),
            j.objects("pending_orders").map(BillingOrder::from),
            j.text("token_unit_price"),
            j.optInt("token_min_purchase", 1),
            j.optInt("token_discount_percent"),
            j.text("effective_plan", "free"),
        )
    }
}
