package com.galtanix.app

internal class RoadmapPageChooseOtherRef(private val receiver: Any?) : () -> Unit {
    /**
     * Runs chooseOther() on the receiver, which must be an OnboardingController.
     */
    override fun invoke() {
        (receiver as OnboardingController).chooseOther()
    }
}
