package com.galtanix.app

// Ссылки на методы для построения страниц экрана онбординга.
internal class CompletionPageNextRef(private val receiver: Any?) : () -> Unit {
    /**
     * Runs next() on the receiver, which must be an OnboardingController.
     */
    override fun invoke() {
        (receiver as OnboardingController).next()
    }
}
