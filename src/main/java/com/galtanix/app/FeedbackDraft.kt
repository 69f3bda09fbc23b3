package com.galtanix.app

import java.util.UUID
import org.json.JSONException
import org.json.JSONObject

data class FeedbackDraft(val id: String, val message: String) {
    fun json() = obj("request_id" to id, "message" to message)

    companion object {
        // Missing fields throw JSONException. A malformed UUID or a message that fails the check
        // throws IllegalArgumentException.
        @Throws(JSONException::class)
        fun from(j: JSONObject) = FeedbackDraft(
            // The id must parse as a UUID but is kept as sent
            j.getString("request_id").also { UUID.fromString(it) },
            j.getString("message").also { require(SupportPolicy.valid(it)) },
        )
    }
}
