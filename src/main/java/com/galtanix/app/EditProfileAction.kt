package com.galtanix.app

internal class EditProfileAction(private val model: AppModel) : () -> Unit {
    /**
     * Runs editProfile() on the model.
     */
    override fun invoke() {
        model.editProfile()
    }
}
