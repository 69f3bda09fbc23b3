package com.galtanix.app

/**
 * Calls retryResetCode(), which is separate from the sign-in retryCode().
 */
class RetryResetCodeAction(private val flow: AuthenticationFlow) : Function0<Unit> {
    override fun invoke() {
        flow.retryResetCode()
    }
}
