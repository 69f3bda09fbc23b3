/*
 * No-argument callback; each invocation calls submitMfa on the held flow.
 */
package com.galtanix.app

class SubmitMfaAction(private val flow: AuthenticationFlow) : () -> Unit {
    override fun invoke() {
        flow.submitMfa()
    }
}
