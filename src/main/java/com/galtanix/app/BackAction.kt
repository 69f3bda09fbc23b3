package com.galtanix.app

internal class BackAction(private val receiver: Any) : () -> Unit {
    /**
     * Throws ClassCastException here if the receiver is not an AppModel.
     */
    override fun invoke() {
        (receiver as AppModel).back()
    }
}
