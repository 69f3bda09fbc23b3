/*
 * Parses ISO offset timestamps and decides whether an expiry falls within seven calendar days in a
 * given zone.
 */
package com.galtanix.app

import java.time.Instant
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.temporal.ChronoUnit

object SubscriptionExpiryPolicy {
    fun date(raw: String): Instant? = runCatching { OffsetDateTime.parse(raw).toInstant() }.getOrNull()

    fun days(
        until: Instant,
        now: Instant,
        zone: ZoneId,
    ): Int? {
        // Returns null once expired; otherwise it counts local-date boundaries, so 23:00 to 01:00
        // the next day gives 1, and any count above 7 gives null.
        if (!until.isAfter(now)) return null

        val remaining = ChronoUnit.DAYS.between(
            now.atZone(zone).toLocalDate(),
            until.atZone(zone).toLocalDate(),
        )
            .toInt()
            .coerceAtLeast(0)
        return remaining.takeIf { it <= 7 }
    }

    /**
     * The key includes today's local date, so it differs each day.
     */
    fun key(
        owner: String,
        until: Instant,
        now: Instant,
        zone: ZoneId,
    ): String = "expiry:https://api.backend.example:$owner:${until.epochSecond}:${now.atZone(zone).toLocalDate()}"
}
