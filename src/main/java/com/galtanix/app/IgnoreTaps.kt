package com.galtanix.app

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.input.pointer.PointerInputScope

// Consumes taps so they do not reach the content underneath.
internal suspend fun PointerInputScope.ignoreTaps() {
    // Never returns normally; keeps detecting taps until the pointer input is cancelled.
    detectTapGestures(onTap = {})
}
