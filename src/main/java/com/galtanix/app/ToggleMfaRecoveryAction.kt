/*
 * No-argument callback; each invocation calls toggleMfaRecovery on the held flow.
 */
package com.galtanix.app

class ToggleMfaRecoveryAction(private val flow: AuthenticationFlow) : () -> Unit {
    override fun invoke() {
        flow.toggleMfaRecovery()
    }
}
