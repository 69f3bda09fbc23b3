/*
 * Checks onboarding text lengths in trimmed code points, builds Russian hint text with matching
 * plural forms, masks progress flags and formats a day-range estimate.
 */
package com.galtanix.app

object OnboardingPolicy {
    fun length(value: String): Int = value.trim().codePointCount(0, value.trim().length)

    fun valid(value: String, minimum: Int, maximum: Int): Boolean {
        val count = length(value)
        return count in minimum..maximum
    }

    fun limit(value: String, maximum: Int): String {
        // Counts code points of the untrimmed value, so a surrogate pair is never cut in half;
        // e.g. maximum 3 on "abcd" returns "abc".
        if (value.codePointCount(0, value.length) <= maximum) return value
        return value.substring(0, value.offsetByCodePoints(0, maximum))
    }

    /**
     * The 11–14 check comes first so teens take the genitive plural: 11 gives "символов", 21 gives
     * "символ", 23 gives "символа".
     */
    fun charactersWord(count: Int): String = when {
        count % 100 in 11..14 -> "символов"
        count % 10 == 1 -> "символ"
        count % 10 in 2..4 -> "символа"
        else -> "символов"
    }

    fun hint(value: String, minimum: Int, maximum: Int): String {
        val count = length(value)
        return when {
            count == 0 -> "Минимум $minimum ${charactersWord(minimum)}"
            count < minimum -> "Еще ${minimum - count} ${charactersWord(minimum - count)}"
            count > maximum -> "Не больше $maximum символов"
            else -> "$count / $maximum символов"
        }
    }

    /**
     * Flags after index read false, so answers beyond the current question stay hidden.
     */
    fun visibleProgress(answered: List<Boolean>, index: Int): List<Boolean> =
        answered.mapIndexed { questionIndex, complete -> questionIndex <= index && complete }

    fun estimate(
        minimum: Int?,
        maximum: Int?,
        fallback: String = "Срок уточним по первым результатам",
    ): String = if (minimum == null || maximum == null || minimum < 1 || maximum <= minimum || maximum > 3650) fallback
    else "от $minimum до $maximum дней"
}
