package com.galtanix.app

/**
 * Holds the flow for its whole lifetime; each invoke calls submit() once.
 */
class SubmitAction(private val flow: AuthenticationFlow) : Function0<Unit> {
    override fun invoke() {
        flow.submit()
    }
}
