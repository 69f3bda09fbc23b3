/*
 * String callback that passes its argument unchanged to updateEmailCode on the flow.
 */
package com.galtanix.app

class UpdateEmailCodeAction(private val flow: AuthenticationFlow) : (String) -> Unit {
    override fun invoke(newValue: String) {
        flow.updateEmailCode(newValue)
    }
}
