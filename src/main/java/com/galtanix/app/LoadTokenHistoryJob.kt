/*
 * Builds a page of token history through `TokenHistoryLoader.page`, whose callback calls the
 * "tokens.history" action with a cursor and limit. After each response the callback checks the
 * generation with `ensure`. The result is merged into `tokenEntries` and `tokenNext`. On a reset,
 * the wallet is also reloaded. Error text and the loading flag are written only while this
 * generation is still owned.
 */
package com.galtanix.app

import java.util.concurrent.CancellationException

// Loads a page of token history; results are dropped once the generation is no longer owned.
internal class LoadTokenHistoryJob(
    private val before: Long?,
    private val reset: Boolean,
    private val controller: BillingController,
    private val generation: Long,
) {
    suspend fun run() {
        try {
            // On reset no ids count as known, so the loader does not treat any entry as already
            // loaded.
            val known = if (reset) emptySet() else controller.tokenEntries.map { it.getLong("id") }.toSet()
            val page = TokenHistoryLoader.page(before, known) { cursor, limit ->
                val result = controller.vm.api.action("tokens.history", obj("before" to cursor, "limit" to limit))
                controller.ensure(generation)
                TokenHistoryPage(
                    entries = result.objects("entries"),
                    next = if (result.isNull("next_before")) null else result.getLong("next_before"),
                )
            }
            val merged = if (reset) page.entries else controller.tokenEntries + page.entries
            // Entries are deduplicated by numeric id, and the earlier copy is kept.
            controller.tokenEntries = merged.distinctBy { it.getLong("id") }
            controller.tokenNext = page.next
            if (reset) {
                controller.vm.reloadWallet()
                // The generation is checked again because `reloadWallet` may suspend while a newer
                // load takes ownership.
                controller.ensure(generation)
            }
        } catch (error: CancellationException) {
            // Cancellation is rethrown rather than recorded as a token history error.
            throw error
        } catch (error: Exception) {
            if (controller.owns(generation)) controller.tokenHistoryError = error.message ?: "История токенов недоступна."
        } finally {
            if (controller.owns(generation)) controller.tokenHistoryLoading = false
        }
    }
}
