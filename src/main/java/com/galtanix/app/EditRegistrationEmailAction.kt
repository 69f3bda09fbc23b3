package com.galtanix.app

/**
 * A () -> Unit callback that forwards directly to editRegistrationEmail().
 */
class EditRegistrationEmailAction(private val flow: AuthenticationFlow) : Function0<Unit> {
    override fun invoke() {
        flow.editRegistrationEmail()
    }
}
