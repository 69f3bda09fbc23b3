package com.galtanix.app.analytics

internal class AnalyticsDelivery(private val environment: String) {
    suspend fun drain(
        journal: AnalyticsJournal,
        sink: AnalyticsSink,
        isCurrentSession: () -> Boolean,
        claim: suspend (Set<String>) -> List<AnalyticsEvent>,
    ) {
        // Set only after an enqueue, so the finally block skips the flush when nothing was queued.
        var enqueued = false
        try {
            // At most 20 claim rounds, each acknowledging up to 50 candidates.
            repeat(20) {
                if (!isCurrentSession()) {
                    return@drain
                }
                val candidates = journal.acknowledgedCandidates().take(50).toSet()
                val events = claim(candidates)
                // Checked again because claim suspends; a session change during claim leaves
                // acknowledgements unforgotten.
                if (!isCurrentSession()) {
                    return@drain
                }
                journal.forgetAcknowledged(candidates)
                // An empty claim ends the whole drain.
                if (events.isEmpty()) return
                var malformed = false
                for (event in events) {
                    if (!isCurrentSession()) {
                        return@drain
                    }
                    if (journal.wasProcessed(event.id)) {
                        // Already processed ids are recorded again but never sent twice.
                        journal.rememberBeforeEnqueue(event.id)
                        continue
                    }
                    val prepared = prepareAnalyticsEvent(event, environment)
                    if (prepared == null) {
                        malformed = true
                        continue
                    }
                    // Remembered before enqueue, so the id stays recorded even if enqueue throws.
                    journal.rememberBeforeEnqueue(event.id)
                    sink.enqueue(prepared)
                    enqueued = true
                }
                // A malformed event ends the drain once the current batch is done.
                if (malformed) return
            }
        } finally {
            // A changed session skips the flush even when events were queued.
            if (enqueued && isCurrentSession()) {
                sink.flush()
            }
        }
    }
}
