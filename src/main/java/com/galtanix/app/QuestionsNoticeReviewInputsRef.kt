package com.galtanix.app

internal class QuestionsNoticeReviewInputsRef(private val controller: OnboardingController) : () -> Unit {
    /**
     * Runs reviewInputs() on the controller.
     */
    override fun invoke() {
        controller.reviewInputs()
    }
}
