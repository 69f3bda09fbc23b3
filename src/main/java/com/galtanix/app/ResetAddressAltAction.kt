/*
 * Behaves like ResetAddressAction, calling resetAddress on the held flow when invoked.
 */
package com.galtanix.app

class ResetAddressAltAction(private val flow: AuthenticationFlow) : () -> Unit {
    override fun invoke() {
        flow.resetAddress()
    }
}
