/*
 * Holds one billing order as read from and written to JSON, using the same key names in both
 * directions. from takes order_id, product_id, title, amount and status through getString, so any
 * of them missing throws, while the flags and token count fall back to false and 0. terminal is
 * true once an order is applied, canceled or flagged for review.
 */
package com.galtanix.app

import java.util.UUID
import org.json.JSONObject

data class BillingOrder(
    val id: String,
    val productId: String,
    val title: String,
    val amount: String,
    val status: String,
    val applied: Boolean,
    val review: Boolean,
    val url: String?,
    val awarded: Int,
) {
    /**
     * Any one condition is enough; for example an order with status "pending" but needs_review
     * true counts as terminal.
     */
    val terminal: Boolean get() = applied || status == "canceled" || review

    fun json(): JSONObject = obj(
        "order_id" to id,
        "product_id" to productId,
        "title" to title,
        "amount" to amount,
        "status" to status,
        "applied" to applied,
        "needs_review" to review,
        "confirmation_url" to url,
        "awarded_tokens" to awarded,
    )

    companion object {
        fun from(j: JSONObject): BillingOrder {
            // getString throws JSONException when order_id is absent, before the UUID check runs.
            val id = j.getString("order_id")
            // Throws if the order id is not a valid UUID.
            UUID.fromString(id)
            // A blank confirmation URL is stored as null, so callers test url for null rather than
            // for emptiness.
            return BillingOrder(
                id,
                j.getString("product_id"),
                j.getString("title"),
                j.getString("amount"),
                j.getString("status"),
                j.optBoolean("applied"),
                j.optBoolean("needs_review"),
                text(j, "confirmation_url").takeIf { it.isNotBlank() },
                j.optInt("awarded_tokens"),
            )
        }
    }
}
