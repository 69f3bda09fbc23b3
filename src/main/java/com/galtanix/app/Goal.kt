/*
 * Holds one goal as an immutable value and builds it from a JSON object, with fallbacks for
 * missing fields.
 */
package com.galtanix.app

import java.time.OffsetDateTime
import org.json.JSONObject

data class Goal(
    val id: String, val title: String, val description: String, val deadline: String,
    val progress: Int, val slot: Int, val frozen: Boolean, val achieved: Boolean, val metric: String,
    val priority: Int = 0,
    val createdAtMillis: Long? = null,
) {
    companion object {
        /**
         * Progress is clamped to 0..100, so 150 becomes 100. Achieved defaults to the raw progress
         * being at least 100. Priority falls back from priority_order to position to color_slot.
         * An unparsable created_at gives null.
         */
        fun from(j: JSONObject) = Goal(j.text("goal_id"), j.text("title"), j.text("description"), j.text("deadline"), j.optInt("progress").coerceIn(0, 100), j.optInt("color_slot"), j.optBoolean("frozen"), j.optBoolean("achieved", j.optInt("progress") >= 100), j.text("metric"), j.optInt("priority_order", j.optInt("position", j.optInt("color_slot"))), runCatching { OffsetDateTime.parse(j.text("created_at")).toInstant().toEpochMilli() }.getOrNull())
    }
}
