/*
 * Keeps the previous comparator's result, breaking its ties by ascending task position.
 */
package com.galtanix.app

class ThenByPositionComparator(private val previous: Comparator<DayTask>) : Comparator<DayTask> { override fun compare(a: DayTask, b: DayTask): Int = previous.compare(a, b).let { if (it != 0) it else a.position.compareTo(b.position) } }
