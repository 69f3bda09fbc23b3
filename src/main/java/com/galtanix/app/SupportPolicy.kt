/*
 * Measures support messages in Unicode code points after trimming, checks the 100 to 8 000 range,
 * and picks a hint for the current length.
 */
package com.galtanix.app

object SupportPolicy {
    const val minimum = 100
    const val maximum = 8_000

    fun normalized(text: String): String = text.trim()

    /**
     * A surrogate-pair emoji counts as one; surrounding whitespace counts as zero.
     */
    fun count(text: String): Int = normalized(text).let { it.codePointCount(0, it.length) }

    fun valid(text: String): Boolean {
        if (text.contains('\u0000')) return false
        val count = count(text)
        return count in minimum..maximum
    }

    fun hint(text: String): String {
        val count = count(text)
        return when {
            // The NUL check comes first, so it outranks any length hint.
            text.contains('\u0000') -> "Удалите недопустимые символы из сообщения"
            count == 0 -> "Минимум 100 символов"
            count < minimum -> "Ещё ${minimum - count} символов"
            count > maximum -> "Сократите сообщение на ${count - maximum} символов"
            else -> "$count из 8 000 символов"
        }
    }
}
