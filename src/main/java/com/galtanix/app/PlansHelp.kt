/*
 * Forwards a help topic string to the controller's showHelp call.
 */
package com.galtanix.app

internal class PlansHelp(private val controller: BillingController) : (String) -> Unit {
    override fun invoke(topic: String) = controller.showHelp(topic)
}
