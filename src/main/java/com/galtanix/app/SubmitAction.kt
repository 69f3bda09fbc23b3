/*
 * No-argument callback; each invocation calls submit on the held flow.
 */
package com.galtanix.app

class SubmitAction(private val flow: AuthenticationFlow) : () -> Unit {
    override fun invoke() {
        flow.submit()
    }
}
