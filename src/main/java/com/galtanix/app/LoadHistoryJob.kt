/*
 * Fetches one page of payment history and merges it into the controller's payment list along with
 * the next cursor. The generation is checked with `ensure` after the request, before any state is
 * written. Error text and the loading flag are written only while `owns(generation)` holds, so a
 * superseded load cannot overwrite newer state.
 */
package com.galtanix.app

import java.net.URLEncoder
import java.util.concurrent.CancellationException

// Loads a page of payment history; results are dropped once the generation is no longer owned.
internal class LoadHistoryJob(
    private val before: String?,
    private val reset: Boolean,
    private val controller: BillingController,
    private val generation: Long,
) {
    suspend fun run() {
        try {
            // A null `before` gives an empty suffix, so the first page is requested as plain
            // "history". A value such as "a b" is URL-encoded to "?before=a+b".
            val cursor = before?.let { "?before=" + URLEncoder.encode(it, "UTF-8") }.orEmpty()
            val result = controller.vm.api.mobile("history$cursor")
            controller.ensure(generation)
            val merged = if (reset) result.objects("entries") else controller.payments + result.objects("entries")
            // `distinctBy` keeps the first entry for each id, so an entry already in the list wins
            // over a duplicate from the new page.
            controller.payments = merged.distinctBy { it.text("id") }
            // A blank `next_before` becomes null, which leaves no cursor for a further page.
            controller.paymentNext = result.text("next_before").takeIf { it.isNotBlank() }
        } catch (error: CancellationException) {
            // Cancellation is rethrown so it propagates instead of being shown as a history error.
            throw error
        } catch (error: Exception) {
            if (controller.owns(generation)) controller.historyError = error.message ?: "История платежей недоступна."
        } finally {
            if (controller.owns(generation)) controller.historyLoading = false
        }
    }
}
