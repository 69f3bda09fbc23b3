/*
 * Builds DisposableEffect cleanup that removes the observer from the owner's lifecycle when the
 * effect leaves composition.
 */
package com.galtanix.app

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

internal fun observerDisposable(owner: LifecycleOwner, observer: LifecycleEventObserver) =
    object : DisposableEffectResult {
        override fun dispose() = owner.lifecycle.removeObserver(observer)
    }
