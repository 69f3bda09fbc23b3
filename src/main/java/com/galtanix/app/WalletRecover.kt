package com.galtanix.app

/**
 * Adapts model.recover() to a no-argument function value.
 */
private class WalletRecover(private val model: AppModel) : () -> Unit {
    override fun invoke() = model.recover()
}
