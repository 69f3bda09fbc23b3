package com.galtanix.app

internal class EditProfileAction(private val receiver: Any) : () -> Unit {
    /**
     * Throws ClassCastException here if the receiver is not an AppModel.
     */
    override fun invoke() {
        (receiver as AppModel).editProfile()
    }
}
