/*
 * Behaves like SubmitAction, calling submit on the held flow when invoked.
 */
package com.galtanix.app

class SubmitAlternateAction(private val flow: AuthenticationFlow) : () -> Unit {
    override fun invoke() {
        flow.submit()
    }
}
