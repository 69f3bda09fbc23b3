/*
 * No-argument callback; each invocation calls finishReset on the held flow.
 */
package com.galtanix.app

class FinishResetAction(private val flow: AuthenticationFlow) : () -> Unit {
    override fun invoke() {
        flow.finishReset()
    }
}
