/*
 * Builds one day's task from a JSON record, taking the goal id and slot from the owning goal, not
 * the JSON.
 */
package com.galtanix.app

import org.json.JSONObject

data class DayTask(val id: String, val goalId: String, val slot: Int, val title: String, val description: String, val time: String, val steps: List<String>, val done: Boolean, val position: Int, val explanation: JSONObject?) {
    companion object {
        /**
         * A missing completed or position falls back to false and 0, and explanation stays null
         * when absent.
         */
        fun from(j: JSONObject, goal: Goal) = DayTask(
            j.text("task_id"), goal.id, goal.slot, j.text("title"), j.text("description"),
            j.text("time_label"), j.strings("steps"), j.optBoolean("completed"), j.optInt("position"),
            j.optJSONObject("explanation")
        )
    }
}
