/*
 * No-argument callback; each invocation calls retryResetCode on the held flow.
 */
package com.galtanix.app

class RetryResetCodeAction(private val flow: AuthenticationFlow) : () -> Unit {
    override fun invoke() {
        flow.retryResetCode()
    }
}
