/*
 * Gates push display and keeps a bounded list of recent events.
 */
package com.galtanix.app

object PushPolicy {
    fun mayDisplay(
        messageOwner: String?,
        currentOwner: String?,
        boundOwner: String?,
        enabled: Boolean,
        permission: Boolean,
    ): Boolean = !currentOwner.isNullOrBlank() && messageOwner == currentOwner &&
        boundOwner == currentOwner && enabled && permission

    /**
     * A repeated event moves to the end, and only the newest 128 are kept.
     */
    fun rememberEvent(previous: List<String>, event: String): List<String> =
        (previous.filterNot { it == event } + event).takeLast(128)
}
