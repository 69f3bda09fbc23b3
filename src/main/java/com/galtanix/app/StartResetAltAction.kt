/*
 * Behaves like StartResetAction, calling startReset on the held flow when invoked.
 */
package com.galtanix.app

class StartResetAltAction(private val flow: AuthenticationFlow) : () -> Unit {
    override fun invoke() {
        flow.startReset()
    }
}
