/*
 * Pairs a pending action with its quote and reads its billing figures. Postpaid needs any positive
 * balance; otherwise the balance must cover a positive maximum.
 */
package com.galtanix.app

import org.json.JSONObject

data class Approval(
    val request: PendingAction,
    val quote: JSONObject,
) {
    val maximum: Long
        get() = quote.optJSONObject("billing")?.optLong("maximum_microtokens") ?: 0
    val available: Long
        get() = quote.optLong("available_microtokens")
    val postpaid: Boolean
        get() = quote.optJSONObject("billing")?.text("mode") == "postpaid"
    val sufficient: Boolean
        get() = if (postpaid) available > 0 else maximum > 0 && available >= maximum
}
