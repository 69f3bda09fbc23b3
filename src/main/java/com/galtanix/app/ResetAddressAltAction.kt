package com.galtanix.app

/**
 * Calls the same resetAddress() as ResetAddressAction, so both behave identically.
 */
class ResetAddressAltAction(private val flow: AuthenticationFlow) : Function0<Unit> {
    override fun invoke() {
        flow.resetAddress()
    }
}
