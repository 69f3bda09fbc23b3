/*
 * Returns the wrapped transition's current target state on every invocation.
 */
package com.galtanix.app

import androidx.compose.animation.core.Transition

private class MotionContentTargetStateGetter(private val transition: Transition<*>) :
    () -> Any? {
    override fun invoke(): Any? = transition.targetState
}
