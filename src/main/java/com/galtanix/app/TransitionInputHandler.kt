/*
 * Swallows pointer input by consuming every change in the Initial pass, which runs from ancestors
 * down, so content beneath sees only consumed events.
 */
package com.galtanix.app

import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

internal object TransitionInputHandler : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        awaitPointerEventScope {
            while (true) {
                // The loop runs until the pointer input coroutine is cancelled.
                awaitPointerEvent(PointerEventPass.Initial).changes.forEach { it.consume() }
            }
        }
    }
}
