package com.galtanix.app

/**
 * Each invocation calls toggleMfaRecovery(), so two calls in a row toggle twice.
 */
class ToggleMfaRecoveryAction(private val flow: AuthenticationFlow) : Function0<Unit> {
    override fun invoke() {
        flow.toggleMfaRecovery()
    }
}
