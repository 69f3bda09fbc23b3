/*
 * String callback that passes its argument unchanged to updateResetCode on the flow.
 */
package com.galtanix.app

class UpdateResetCodeAction(private val flow: AuthenticationFlow) : (String) -> Unit {
    override fun invoke(newValue: String) {
        flow.updateResetCode(newValue)
    }
}
