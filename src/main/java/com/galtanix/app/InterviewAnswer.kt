/*
 * Holds picked options plus optional free text; values adds the trimmed custom text when enabled
 * and non-blank and drops duplicates, and valid checks lengths and allows 1–7 values, or exactly
 * one when single-choice.
 */
package com.galtanix.app

data class InterviewAnswer(
    val selected: List<String> = emptyList(),
    val customEnabled: Boolean = false,
    val custom: String = ""
) {
    fun values() = (selected + listOfNotNull(custom.trim().takeIf { customEnabled && it.isNotEmpty() })).distinct()
    fun valid(customMaximum: Int = 500, multiple: Boolean = true): Boolean =
        (!customEnabled || OnboardingPolicy.valid(custom, 1, customMaximum)) &&
            selected.all { OnboardingPolicy.valid(it, 1, 500) } &&
            values().isNotEmpty() && values().size <= if (multiple) 7 else 1
}
