/*
 * No-argument callback; each invocation calls retryCode on the held flow.
 */
package com.galtanix.app

class RetryCodeAction(private val flow: AuthenticationFlow) : () -> Unit {
    override fun invoke() {
        flow.retryCode()
    }
}
