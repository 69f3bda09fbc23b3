package com.galtanix.app

internal class QuestionsNoticeReviewInputsRef(private val receiver: Any?) : () -> Unit {
    /**
     * Runs reviewInputs() on the receiver, which must be an OnboardingController.
     */
    override fun invoke() {
        (receiver as OnboardingController).reviewInputs()
    }
}
