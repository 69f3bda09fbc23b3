/*
 * Passes each edited string to the controller's edit method unchanged.
 */
package com.galtanix.app

internal class SupportEditAction(
    private val controller: SupportController,
) : (String) -> Unit {
    override fun invoke(value: String) {
        controller.edit(value)
    }
}
