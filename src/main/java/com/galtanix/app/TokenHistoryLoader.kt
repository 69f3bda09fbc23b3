/*
 * Gathers up to limit history entries by calling fetch repeatedly and moving the cursor to older
 * pages. Entries whose event is reserve or release are skipped, as are IDs already seen or passed
 * in excludingIDs. It returns once enough entries are collected or there is no next cursor.
 * Cancellation is checked before each fetch.
 */
package com.galtanix.app

import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import org.json.JSONObject

object TokenHistoryLoader {
    suspend fun page(
        before: Long?,
        excludingIDs: Set<Long> = emptySet(),
        limit: Int = 5,
        fetch: suspend (Long?, Int) -> TokenHistoryPage,
    ): TokenHistoryPage {
        require(limit in 1..50)
        var cursor = before
        val entries = mutableListOf<JSONObject>()
        val seen = excludingIDs.toMutableSet()
        currentCoroutineContext().ensureActive()
        // Each request asks only for the shortfall. For example, with limit 5 and 3 entries kept,
        // the next fetch asks for 2.
        var response = fetch(cursor, limit - entries.size)
        while (true) {
            currentCoroutineContext().ensureActive()
            val next = response.next
            // The next cursor must be positive and strictly older than the current one
            if (next != null && (next <= 0 || cursor?.let { next >= it } == true)) {
                throw IllegalArgumentException("Некорректная страница истории. Повторите загрузку.")
            }
            response.entries.forEach { entry ->
                val eventType = entry.text("event")
                if (eventType !in setOf("reserve", "release") && seen.add(entry.getLong("id"))) {
                    entries.add(entry)
                }
            }
            if (entries.size >= limit || next == null) return TokenHistoryPage(entries, next)
            cursor = next
            currentCoroutineContext().ensureActive()
            response = fetch(cursor, limit - entries.size)
        }
    }
}
