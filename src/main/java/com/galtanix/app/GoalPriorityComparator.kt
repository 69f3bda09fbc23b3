/*
 * Orders goals by ascending priority, using the natural ordering of priority.
 */
package com.galtanix.app

class GoalPriorityComparator : Comparator<Goal> {
    override fun compare(a: Goal, b: Goal): Int = a.priority.compareTo(b.priority)
}
