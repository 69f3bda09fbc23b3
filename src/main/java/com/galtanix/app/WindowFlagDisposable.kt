package com.galtanix.app

import android.view.Window
import android.view.WindowManager
import androidx.compose.runtime.DisposableEffectResult

// Lifts the screenshot protection again when the effect leaves the composition.
internal fun windowFlagDisposable(window: Window?) = object : DisposableEffectResult {
    // A null window makes dispose do nothing; other window flags stay untouched.
    override fun dispose() = window?.clearFlags(WindowManager.LayoutParams.FLAG_SECURE) ?: Unit
}
