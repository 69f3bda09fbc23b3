/*
 * Immutable billing navigation target where only route is required.
 */
package com.galtanix.app

data class BillingDestination(val route: String, val plan: String = "pro", val help: String = "tokens", val higherOnly: Boolean = false, val period: String = "halfyear", val needsTopUp: Boolean = false)
