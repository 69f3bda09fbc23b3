/*
 * Holds confirmed step keys immutably; confirm and invalidate return copies, and visible maps
 * ordered keys to confirmed flags.
 */
package com.galtanix.app

data class ConfirmedInterviewSteps(val keys: Set<String> = emptySet()) {
    fun confirm(key: String) = copy(keys = keys + key)

    fun invalidate(key: String) = copy(keys = keys - key)

    fun visible(orderedKeys: List<String>, index: Int) =
        OnboardingPolicy.visibleProgress(orderedKeys.map(keys::contains), index)
}
