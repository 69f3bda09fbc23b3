/*
 * Keeps the previous comparator's result, breaking its ties by comparing time strings
 * lexicographically.
 */
package com.galtanix.app

class ThenByTimeComparator(private val previous: Comparator<DayTask>) : Comparator<DayTask> { override fun compare(a: DayTask, b: DayTask): Int = previous.compare(a, b).let { if (it != 0) it else a.time.compareTo(b.time) } }
