package com.galtanix.app

internal class QuestionsNoticeNextRef(private val controller: OnboardingController) : () -> Unit {
    /**
     * Runs next() on the controller.
     */
    override fun invoke() {
        controller.next()
    }
}
