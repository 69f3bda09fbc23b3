package com.galtanix.app

internal class BackAction(private val model: AppModel) : () -> Unit {
    /**
     * Runs back() on the model.
     */
    override fun invoke() {
        model.back()
    }
}
