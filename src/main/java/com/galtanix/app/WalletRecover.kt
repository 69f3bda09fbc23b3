/*
 * Wraps the model's recover call as a no-argument callback.
 */
package com.galtanix.app

internal class WalletRecover(private val model: AppModel) : () -> Unit {
    override fun invoke() = model.recover()
}
