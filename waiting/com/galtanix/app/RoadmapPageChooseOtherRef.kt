package com.galtanix.app

internal class RoadmapPageChooseOtherRef(receiver: Any?) : kotlin.jvm.internal.FunctionReferenceImpl(
    0,
    receiver,
    OnboardingController::class.java,
    "chooseOther",
    "chooseOther()V",
    0
),
    kotlin.jvm.functions.Function0<kotlin.Unit> {
    /**
     * Runs chooseOther() on the receiver, which must be an OnboardingController.
     */
    override fun invoke() {
        (this.receiver as OnboardingController).chooseOther()
    }
}
