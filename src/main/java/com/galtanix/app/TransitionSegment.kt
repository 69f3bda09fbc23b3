/*
 * Wraps a transition's segment in a lambda that reads it afresh on every call.
 */
package com.galtanix.app

import androidx.compose.animation.EnterExitState
import androidx.compose.animation.core.Transition

internal fun transitionSegment(transition: Transition<EnterExitState>):
    () -> Transition.Segment<EnterExitState> = { transition.segment }
