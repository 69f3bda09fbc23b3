/*
 * Holds one account's identity and security settings, read from a JSON object by from().
 */
package com.galtanix.app

import org.json.JSONObject

data class Account(
    val id: String,
    val email: String,
    val username: String,
    val totp: Boolean,
    val recovery: Int,
    val canPurchase: Boolean = false,
) {
    /**
     * A blank username, including whitespace-only, falls back to the email.
     */
    val name: String get() = if (username.isBlank()) email else username

    companion object {
        /**
         * A missing account_id or email makes getString throw, while absent flags read as false
         * and a missing recovery count reads as 0.
         */
        fun from(j: JSONObject) = Account(
            j.getString("account_id"),
            j.getString("email"),
            text(j, "username"),
            j.optBoolean("totp_enabled"),
            j.optInt("recovery_codes_left"),
            j.optBoolean("supports_in_app_payments"),
        )
    }
}
