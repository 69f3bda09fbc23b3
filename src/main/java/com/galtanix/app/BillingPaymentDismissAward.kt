/*
 * Adapts the controller's dismissAward call into a no-argument callback.
 */
package com.galtanix.app

internal class BillingPaymentDismissAward(private val controller: BillingController) : () -> Unit {
    override fun invoke() = controller.dismissAward()
}
