/*
 * Builds one catalog product from JSON, requiring id, kind, plan, amount and title through
 * getString and giving every other field a default. A missing full_amount takes the amount text,
 * credit_amount becomes "0", max_goals and months become 1, and purchasable becomes true, so a
 * sparse entry counts as buyable.
 */
package com.galtanix.app

import org.json.JSONObject

data class BillingProduct(
    val id: String,
    val kind: String,
    val plan: String,
    val period: String,
    val tokens: Int,
    val amount: String,
    val title: String,
    val goals: Int,
    val discount: Int,
    val canBuy: Boolean,
    val unavailable: String,
    val fullAmount: String,
    val creditAmount: String,
    val months: Int,
) {
    companion object {
        fun from(j: JSONObject): BillingProduct = BillingProduct(
            j.getString("id"),
            j.getString("kind"),
            j.getString("plan"),
            text(j, "period"),
            j.optInt("tokens"),
            j.getString("amount"),
            j.getString("title"),
            j.optInt("max_goals", 1),
            j.optInt("discount_percent"),
            j.optBoolean("purchasable", true),
            text(j, "unavailable_reason"),
            text(j, "full_amount", text(j, "amount")),
            text(j, "credit_amount", "0"),
            j.optInt("months", 1),
        )
    }
}
