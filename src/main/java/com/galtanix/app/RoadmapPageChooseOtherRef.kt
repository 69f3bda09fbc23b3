package com.galtanix.app

internal class RoadmapPageChooseOtherRef(private val controller: OnboardingController) : () -> Unit {
    /**
     * Runs chooseOther() on the controller.
     */
    override fun invoke() {
        controller.chooseOther()
    }
}
