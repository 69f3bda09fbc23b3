/*
 * Converts a server error envelope into field-keyed messages using the same "email", "password"
 * and "promo" keys that AuthPolicy.registration produces. Each entry of its "detail" array is
 * matched to a field through its "loc" path.
 */
package com.galtanix.app

import org.json.JSONObject

object AuthSchemaIssues {
    fun from(envelope: JSONObject?): Map<String, String> {
        val details = envelope?.optJSONArray("detail") ?: return emptyMap()
        val issues = linkedMapOf<String, String>()
        for (index in 0 until details.length()) {
            val item = details.optJSONObject(index) ?: continue
            val location = item.optJSONArray("loc") ?: continue
            // Only paths that start with "body" and have at least one more segment count.
            if (location.length() < 2 || location.opt(0) != "body") continue
            val path = (0 until location.length()).map { location.opt(it) }
            // A non-string segment, such as a numeric index, drops the whole entry.
            if (path.any { it !is String }) continue
            // The last segment picks the field, and "promo_code" maps to "promo". A repeated field
            // keeps the last message.
            when (path.last()) {
                "email" -> issues["email"] = "Проверьте E-mail, например name@example.com."
                "password" -> issues["password"] = if (item.opt("type") == "string_too_long") {
                    "Пароль слишком длинный: максимум 200 символов."
                } else {
                    "Создайте пароль длиной от 10 до 200 символов."
                }
                "promo_code" -> issues["promo"] = "Проверьте промокод или удалите его."
            }
        }
        // The output order is always email, password, promo, whatever the order of the detail
        // array.
        return listOf("email", "password", "promo").mapNotNull { field ->
            issues[field]?.let { field to it }
        }.toMap()
    }
}
