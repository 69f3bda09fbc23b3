/*
 * Immutable map from goal to closed report dates; each change returns a new copy.
 */
package com.galtanix.app

data class ReportClosures(private val byGoal: Map<String, Set<String>> = emptyMap()) {
    fun closes(goal: String, date: String): Boolean = date in byGoal[goal].orEmpty()

    fun confirm(goal: String, date: String): ReportClosures = merge(goal, setOf(date))

    /**
     * Adds dates to the goal's existing set, so repeats collapse; e.g. {a} merged with {a,b} gives
     * {a,b}.
     */
    fun merge(goal: String, dates: Set<String>): ReportClosures =
        copy(byGoal = byGoal + (goal to byGoal[goal].orEmpty() + dates))

    fun retain(goals: Set<String>): ReportClosures = copy(byGoal = byGoal.filterKeys(goals::contains))

    fun dates(goals: Set<String>): Set<String> = byGoal.filterKeys(goals::contains).values.flatten().toSet()
}
