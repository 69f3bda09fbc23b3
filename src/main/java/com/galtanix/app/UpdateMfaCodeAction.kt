/*
 * String callback that passes its argument unchanged to updateMfaCode on the flow.
 */
package com.galtanix.app

class UpdateMfaCodeAction(private val flow: AuthenticationFlow) : (String) -> Unit {
    override fun invoke(newValue: String) {
        flow.updateMfaCode(newValue)
    }
}
