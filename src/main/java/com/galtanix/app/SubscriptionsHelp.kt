/*
 * Passes a help topic on to the controller's showHelp call.
 */
package com.galtanix.app

internal class SubscriptionsHelp(private val controller: BillingController) : (String) -> Unit {
    override fun invoke(topic: String) = controller.showHelp(topic)
}
