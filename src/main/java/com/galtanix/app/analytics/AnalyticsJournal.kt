/*
 * Records processed event ids and supplies acknowledged ids that drain claims, then forgets.
 */
package com.galtanix.app.analytics

internal interface AnalyticsJournal {
    fun rememberBeforeEnqueue(id: String)
    fun wasProcessed(id: String): Boolean
    fun acknowledgedCandidates(): Set<String>
    fun forgetAcknowledged(ids: Set<String>)
}
