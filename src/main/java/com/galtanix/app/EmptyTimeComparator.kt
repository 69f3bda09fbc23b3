package com.galtanix.app

/** Orders tasks with a time before tasks without one. */
class EmptyTimeComparator : Comparator<DayTask> { override fun compare(a: DayTask, b: DayTask): Int = a.time.isEmpty().compareTo(b.time.isEmpty()) }
