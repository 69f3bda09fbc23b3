/*
 * Invoking this function object calls back() on the held AppModel.
 */
package com.galtanix.app

internal class SupportBackAction(
    private val model: AppModel,
) : () -> Unit {
    override fun invoke() {
        model.back()
    }
}
