/*
 * No-argument callback; each invocation calls resetAddress on the held flow.
 */
package com.galtanix.app

class ResetAddressAction(private val flow: AuthenticationFlow) : () -> Unit {
    override fun invoke() {
        flow.resetAddress()
    }
}
