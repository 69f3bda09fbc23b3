/*
 * No-argument callback; each invocation calls saveReset on the held flow.
 */
package com.galtanix.app

class SaveResetAction(private val flow: AuthenticationFlow) : () -> Unit {
    override fun invoke() {
        flow.saveReset()
    }
}
