/*
 * Gives id's index moved by ±1, or null for other deltas, unknown ids, moves past an end, or swaps
 * touching lockedID.
 */
package com.galtanix.app

object GoalPriorityPolicy {
    fun destination(ids: List<String>, id: String, delta: Int, lockedID: String?): Int? {
        if (delta != -1 && delta != 1) return null
        val current = ids.indexOf(id); val target = current + delta
        if (current < 0 || target !in ids.indices) return null
        if (!lockedID.isNullOrBlank() && (id == lockedID || ids[target] == lockedID)) return null
        return target
    }
}
