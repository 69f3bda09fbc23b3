package com.galtanix.app

// Ссылки на методы для построения страниц экрана онбординга.
internal class CompletionPageNextRef(private val controller: OnboardingController) : () -> Unit {
    /**
     * Runs next() on the controller.
     */
    override fun invoke() {
        controller.next()
    }
}
