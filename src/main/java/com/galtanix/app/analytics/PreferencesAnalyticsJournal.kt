/*
 * Records, under namespaced SharedPreferences keys, which event ids were processed and which await
 * acknowledgement, with both sets mirrored in memory; rememberBeforeEnqueue adds an id to both
 * sets, while forgetAcknowledged removes ids from the pending set only.
 */
package com.galtanix.app.analytics

import android.content.SharedPreferences

internal class PreferencesAnalyticsJournal(
    private val prefs: SharedPreferences,
    namespace: String,
) : AnalyticsJournal {
    private val processedKey = "$namespace.processed"
    private val pendingKey = "$namespace.pending_ack"
    private var processed = prefs.getStringSet(processedKey, emptySet())?.toSet().orEmpty()
    private var pending = prefs.getStringSet(pendingKey, emptySet())?.toSet().orEmpty()

    override fun acknowledgedCandidates(): Set<String> = pending

    override fun wasProcessed(id: String): Boolean = id in processed

    override fun rememberBeforeEnqueue(id: String) {
        val nextProcessed = processed + id
        val nextPending = pending + id
        // One synchronous commit writes both sets; check throws on failure before the cached sets
        // change, so memory stays in step with storage.
        check(
            prefs.edit()
                .putStringSet(processedKey, nextProcessed)
                .putStringSet(pendingKey, nextPending)
                .commit(),
        )
        processed = nextProcessed
        pending = nextPending
    }

    override fun forgetAcknowledged(ids: Set<String>) {
        // An empty set skips the disk write.
        if (ids.isEmpty()) return
        val nextPending = pending - ids
        check(prefs.edit().putStringSet(pendingKey, nextPending).commit())
        pending = nextPending
    }
}
