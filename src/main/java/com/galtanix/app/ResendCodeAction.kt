/*
 * No-argument callback; each invocation calls resendCode on the held flow.
 */
package com.galtanix.app

class ResendCodeAction(private val flow: AuthenticationFlow) : () -> Unit {
    override fun invoke() {
        flow.resendCode()
    }
}
