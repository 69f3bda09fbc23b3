/*
 * Invoking this function object calls submit() on the held SupportController.
 */
package com.galtanix.app

internal class SupportSubmitAction(
    private val controller: SupportController,
) : () -> Unit {
    override fun invoke() {
        controller.submit()
    }
}
