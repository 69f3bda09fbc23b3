/*
 * Wraps an enter/exit transition as a function that reads its current segment afresh on each call.
 */
package com.galtanix.app

import androidx.compose.animation.EnterExitState
import androidx.compose.animation.core.Transition

private class MotionContentSegmentGetter(private val transition: Transition<EnterExitState>) :
    () -> Transition.Segment<EnterExitState> {
    override fun invoke(): Transition.Segment<EnterExitState> = transition.segment
}
