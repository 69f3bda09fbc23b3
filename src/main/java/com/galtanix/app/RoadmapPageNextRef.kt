package com.galtanix.app

internal class RoadmapPageNextRef(private val receiver: Any?) : () -> Unit {
    /**
     * Runs next() on the receiver, which must be an OnboardingController.
     */
    override fun invoke() {
        (receiver as OnboardingController).next()
    }
}
