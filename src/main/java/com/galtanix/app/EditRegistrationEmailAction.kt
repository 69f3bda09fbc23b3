/*
 * No-argument callback; each invocation calls editRegistrationEmail on the held flow.
 */
package com.galtanix.app

class EditRegistrationEmailAction(private val flow: AuthenticationFlow) : () -> Unit {
    override fun invoke() {
        flow.editRegistrationEmail()
    }
}
