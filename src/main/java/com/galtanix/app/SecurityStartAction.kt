package com.galtanix.app

internal class SecurityStartAction(private val model: AppModel) : () -> Unit {
    /**
     * Runs securityStart() on the model.
     */
    override fun invoke() {
        model.securityStart()
    }
}
