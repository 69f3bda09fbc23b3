/*
 * Wraps the controller's refresh call as a no-argument callback.
 */
package com.galtanix.app

internal class CatalogRefresh(private val controller: BillingController) : () -> Unit {
    override fun invoke() = controller.refresh()
}
