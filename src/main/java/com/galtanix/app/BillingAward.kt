/*
 * Immutable pair of an order ID string and an integer amount, compared by value.
 */
package com.galtanix.app

data class BillingAward(val orderID: String, val amount: Int)
