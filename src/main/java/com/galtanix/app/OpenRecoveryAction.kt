/*
 * No-argument callback; each invocation calls openRecovery on the held flow.
 */
package com.galtanix.app

class OpenRecoveryAction(private val flow: AuthenticationFlow) : () -> Unit {
    override fun invoke() {
        flow.openRecovery()
    }
}
