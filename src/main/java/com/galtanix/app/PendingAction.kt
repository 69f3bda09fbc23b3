/*
 * Holds a queued action for an owner and turns it into JSON for storage, for the request body and
 * for a quote; from reads the stored json() form back.
 */
package com.galtanix.app

import org.json.JSONException
import org.json.JSONObject

data class PendingAction(
    val id: String,
    val owner: String,
    val action: String,
    val payload: JSONObject,
    val billingMode: String? = null,
) {
    fun json(): JSONObject = obj(
        "id" to id,
        "owner" to owner,
        "action" to action,
        "payload" to payload,
        "billing_mode" to billingMode,
    )

    fun requestPayload(): JSONObject = copyJson(payload).put("operation_id", id)

    @Throws(JSONException::class)
    fun quotePayload(): JSONObject = obj(
        "operation_id" to id,
        "action" to action,
        "payload" to requestPayload(),
    ).also {
        // Only the exact "postpaid" mode adds the two extra flags; null or any other mode leaves
        // the quote without billing_mode.
        if (billingMode == "postpaid") {
            it.put("billing_mode", "postpaid")
            it.put("integer_tokens", true)
        }
    }

    companion object {
        @Throws(JSONException::class)
        fun from(j: JSONObject): PendingAction = PendingAction(
            j.getString("id"),
            j.getString("owner"),
            j.getString("action"),
            j.getJSONObject("payload"),
            text(j, "billing_mode").ifBlank { null },
        )
    }
}
