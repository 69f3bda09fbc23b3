/*
 * Validates sign-up input and formats related screen values. The email and password checks each
 * return a message, or null when the value is acceptable. The registration method gathers those
 * failures into a map keyed by field. Smaller helpers clean up a digit code and compute a resend
 * countdown.
 */
package com.galtanix.app

object AuthPolicy {
    /**
     * Counts Unicode code points, not UTF-16 chars, so an emoji stored as a surrogate pair counts
     * as 1 toward the 10 and 200 limits.
     */
    fun length(value: String): Int = value.codePointCount(0, value.length)

    fun emailError(raw: String): String? {
        val email = raw.trim()
        if (email.isEmpty()) return "Введите E-mail."
        // split keeps empty pieces, so "a@@b.c" yields 3 parts and fails the size check.
        val parts = email.split('@')
        // Exactly one '@', no empty or dot-edged parts, a dot in the domain, no "..", no whitespace, at most 254 UTF-8 bytes
        val valid = parts.size == 2 &&
            parts.none { it.isEmpty() || it.startsWith('.') || it.endsWith('.') } &&
            parts.last().contains('.') &&
            !email.contains("..") &&
            email.none { it.isWhitespace() } &&
            email.toByteArray(Charsets.UTF_8).size <= 254
        return if (valid) null else "Проверьте E-mail, например name@example.com."
    }

    fun passwordError(value: String): String? = when {
        value.isEmpty() -> "Создайте пароль."
        length(value) < 10 -> "Пароль должен содержать минимум 10 символов."
        length(value) > 200 -> "Пароль слишком длинный: максимум 200 символов."
        // This check runs only after the length checks pass, so a 9-character value with a leading
        // space gets the length message instead.
        value != value.trim() -> "Уберите пробельные символы в начале и конце пароля."
        else -> null
    }

    fun passwordHint(value: String): String = when {
        value.isEmpty() -> "Минимум 10 символов"
        length(value) > 200 -> "Максимум 200 символов"
        else -> when (val missing = (10 - length(value)).coerceAtLeast(0)) {
            0 -> "Достаточно символов"
            1 -> "Еще 1 символ"
            in 2..4 -> "Еще $missing символа"
            else -> "Еще $missing символов"
        }
    }

    fun registration(email: String, password: String, promo: String): Map<String, String> = buildMap {
        emailError(email)?.let { put("email", it) }
        passwordError(password)?.let { put("password", it) }
        // Only an over-long promo is reported; a blank promo is accepted.
        if (length(promo.trim()) > 64) put("promo", "Промокод слишком длинный. Проверьте или удалите его.")
    }

    /**
     * Keeps ASCII digits and caps them at six: "12-34 567" becomes "123456".
     */
    fun code(value: String): String = value.filter { it in '0'..'9' }.take(6)

    fun resendSeconds(deadlineMillis: Long, nowMillis: Long): Int =
        kotlin.math.ceil((deadlineMillis - nowMillis).coerceAtLeast(0) / 1_000.0).toInt()
}
