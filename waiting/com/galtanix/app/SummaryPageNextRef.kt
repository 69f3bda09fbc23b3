package com.galtanix.app

internal class SummaryPageNextRef(receiver: Any?) :
    kotlin.jvm.internal.FunctionReferenceImpl(0, receiver, OnboardingController::class.java, "next", "next()V", 0),
    kotlin.jvm.functions.Function0<kotlin.Unit> {
    /**
     * Runs next() on the receiver, which must be an OnboardingController.
     */
    override fun invoke() {
        (this.receiver as OnboardingController).next()
    }
}
