package com.galtanix.app

internal class SummaryPageNextRef(private val controller: OnboardingController) : () -> Unit {
    /**
     * Runs next() on the controller.
     */
    override fun invoke() {
        controller.next()
    }
}
