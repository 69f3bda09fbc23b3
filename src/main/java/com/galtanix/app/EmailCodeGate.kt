/*
 * Lets each distinct six-character code through once, so the same code is not returned twice in a
 * row.
 */
package com.galtanix.app

class EmailCodeGate {
    private var last: String? = null

    fun take(value: String, available: Boolean): String? {
        if (!available) return null
        val code = AuthPolicy.code(value)
        if (code.length != 6) {
            // Clearing last here lets a code pass again after it is edited away and typed back in.
            last = null
            return null
        }
        if (code == last) return null
        last = code
        return code
    }

    fun reset() {
        last = null
    }
}
