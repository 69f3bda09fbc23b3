/*
 * No-argument callback; each invocation calls startReset on the held flow.
 */
package com.galtanix.app

class StartResetAction(private val flow: AuthenticationFlow) : () -> Unit {
    override fun invoke() {
        flow.startReset()
    }
}
