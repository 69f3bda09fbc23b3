package com.galtanix.app

internal class QuestionsNoticeReviewInputsRef(receiver: Any?) : kotlin.jvm.internal.FunctionReferenceImpl(
    0,
    receiver,
    OnboardingController::class.java,
    "reviewInputs",
    "reviewInputs()V",
    0
), kotlin.jvm.functions.Function0<kotlin.Unit> {
    /**
     * Runs reviewInputs() on the receiver, which must be an OnboardingController.
     */
    override fun invoke() {
        (this.receiver as OnboardingController).reviewInputs()
    }
}
