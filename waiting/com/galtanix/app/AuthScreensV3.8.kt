/*
 * Shows the password recovery page, switching content by reset phase and focusing the code field
 * when the flow reaches phase 1.
 */
package com.galtanix.app

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester

@Composable
fun PasswordRecoveryScreen(vm: AppModel) {
    val flow = vm.authentication
    // Remembered so the same requester survives recomposition and is the one passed to the page
    // content.
    val codeFocus = remember { FocusRequester() }
    // Restarts on every resetPhase change; for example, 0 to 1 focuses the code field, while 1 to
    // 2 does nothing.
    LaunchedEffect(flow.resetPhase) {
        if (flow.resetPhase == 1) {
            // Wait one frame so the code field is laid out before it takes focus
            withFrameNanos { }
            codeFocus.requestFocus()
        }
    }
    MotionContent(flow.resetPhase, modifier = Modifier.fillMaxSize()) { phase -> Page("Восстановление пароля", { passwordRecoveryBackAction(flow) }) { passwordRecoveryPageContent(flow, phase, codeFocus, vm) } }
}
