/*
 * Parses a subscription record into plan, rank, goal cap, expiry and chat limits, falling back to
 * free-tier defaults for missing fields.
 */
package com.galtanix.app

import org.json.JSONObject

data class Entitlement(
    val plan: String = "free",
    val rank: Int = 0,
    val maxGoals: Int = 1,
    val until: String = "",
    val expired: Boolean = false,
    val limits: Map<String, Int> = emptyMap(),
) {
    /**
     * Unknown plans get the free title; telegram_beta shares the Pro title.
     */
    val title: String
        get() = when (plan) {
            "start" -> "Тризор Start"
            "pro", "telegram_beta" -> "Тризор Pro"
            "max" -> "Тризор Max"
            else -> "Бесплатный тариф"
        }

    companion object {
        /**
         * Without rank, is_pro true gives 2, else 0; a max_goals below 1 is raised to 1.
         */
        fun from(j: JSONObject) = Entitlement(
            plan = j.text("plan", "free"),
            rank = j.optInt("rank", if (j.optBoolean("is_pro")) 2 else 0),
            maxGoals = j.optInt("max_goals", 1).coerceAtLeast(1),
            until = j.text("subscription_until"),
            expired = j.optBoolean("expired"),
            limits = listOf("scout", "strategist", "mastermind").associateWith {
                // Each of the three limit keys becomes 0 when chat_limits or that key is missing.
                j.optJSONObject("chat_limits")?.optInt(it) ?: 0
            },
        )
    }
}
