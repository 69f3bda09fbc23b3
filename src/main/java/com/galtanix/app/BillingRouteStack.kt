/*
 * Records a chain of billing destinations. Entering from the current top extends the chain, and
 * entering from anywhere else restarts it at that origin.
 */
package com.galtanix.app

internal class BillingRouteStack {
    private val entries = mutableListOf<BillingDestination>()

    fun enter(destination: BillingDestination, origin: BillingDestination) {
        if (entries.isEmpty()) {
            entries += origin
        } else if (entries.last().route == origin.route) {
            entries[entries.lastIndex] = origin
        } else {
            entries.clear()
            entries += origin
        }
        if (entries.lastOrNull() != destination) entries += destination
    }

    fun back(): BillingDestination? {
        if (entries.size > 1) entries.removeAt(entries.lastIndex)
        return entries.lastOrNull()
    }

    fun clear() = entries.clear()
}
