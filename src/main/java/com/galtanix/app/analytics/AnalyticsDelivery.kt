/*
 * Moves claimed analytics events into a sink in at most 20 rounds and checks each event before it
 * is sent. Each round passes up to 50 acknowledged journal ids to claim, forgets those ids, and
 * enqueues the returned events not yet processed, recording each id first. prepareAnalyticsEvent
 * rejects bad names, ids, timestamps and purchase data.
 */
package com.galtanix.app.analytics

import java.math.BigDecimal
import java.time.Instant
import java.util.Currency
import java.util.UUID

internal class AnalyticsDelivery(private val environment: String) {
    suspend fun drain(
        journal: AnalyticsJournal,
        sink: AnalyticsSink,
        isCurrentSession: () -> Boolean,
        claim: suspend (Set<String>) -> List<AnalyticsEvent>,
    ) {
        var enqueued = false
        try {
            // At most 20 claim rounds, each acknowledging up to 50 candidates.
            repeat(20) {
                // The session is checked before claim, after claim and before each event, so a
                // session switch stops work mid-batch.
                if (!isCurrentSession()) {
                    return@drain
                }
                val candidates = journal.acknowledgedCandidates().take(50).toSet()
                val events = claim(candidates)
                if (!isCurrentSession()) {
                    return@drain
                }
                // Candidates are forgotten only after claim returns; if claim throws, they stay in
                // the journal for a later drain.
                journal.forgetAcknowledged(candidates)
                // Inside the inline repeat this return leaves drain itself, and the finally block
                // still runs.
                if (events.isEmpty()) return
                var malformed = false
                for (event in events) {
                    if (!isCurrentSession()) {
                        return@drain
                    }
                    if (journal.wasProcessed(event.id)) {
                        journal.rememberBeforeEnqueue(event.id)
                        continue
                    }
                    val prepared = prepareAnalyticsEvent(event, environment)
                    if (prepared == null) {
                        malformed = true
                        continue
                    }
                    journal.rememberBeforeEnqueue(event.id)
                    sink.enqueue(prepared)
                    enqueued = true
                }
                if (malformed) return
            }
        } finally {
            // One flush at the end, only when something was enqueued and the session is still
            // current.
            if (enqueued && isCurrentSession()) {
                sink.flush()
            }
        }
    }
}

/**
 * Returns the first trimmed non-blank value, so ("  ", " u1 ", "e") gives "u1"; all blank or null
 * gives null.
 */
internal fun analyticsProfileId(id: String?, username: String?, email: String?): String? =
    sequenceOf(id, username, email)
        .mapNotNull { candidate -> candidate?.trim()?.takeIf(String::isNotEmpty) }
        .firstOrNull()

internal fun prepareAnalyticsEvent(event: AnalyticsEvent, environment: String): PreparedAnalyticsEvent? {
    val allowedEvents = setOf(
        "registration_completed",
        "onboarding_completed",
        "goal_created",
        "first_task_completed",
        "trial_started",
        "purchase_success",
    )
    if (event.name !in allowedEvents) return null
    // Only canonical UUID text passes: the parsed value must print back as the lowercased id, so
    // unpadded groups fail while uppercase letters pass.
    val uuidValid = runCatching {
        UUID.fromString(event.id).toString() == event.id.lowercase()
    }.getOrDefault(false)
    if (!uuidValid || runCatching { Instant.parse(event.occurredAt) }.isFailure) return null
    val revenue = if (event.name == "purchase_success") {
        val amount = event.parameters["amount"] as? String ?: return null
        val currency = event.parameters["currency"] as? String ?: return null
        val transactionId = event.parameters["payment_id"]
            .takeIf { it is String && it.isNotBlank() }
        if (transactionId == null || "[A-Z]{3}".toRegex().matches(currency).not()) {
            return null
        }
        val currencyValue = runCatching { Currency.getInstance(currency) }.getOrNull()
            ?: return null
        // "9.99" gives 9990000 micros, while "0.0000001" keeps a fraction, longValueExact throws,
        // and the event is dropped.
        val micros = runCatching {
            BigDecimal(amount).movePointRight(6).longValueExact()
        }.getOrNull() ?: return null
        if (micros <= 0L || transactionId !is String) return null
        AnalyticsRevenue(micros, currencyValue, transactionId)
    } else null
    return PreparedAnalyticsEvent(
        event = event,
        parameters = event.parameters + mapOf(
            "event_id" to event.id,
            "occurred_at" to event.occurredAt,
            "environment" to environment,
            "platform" to "android",
        ),
        revenue = revenue,
    )
}
