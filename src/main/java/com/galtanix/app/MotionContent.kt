package com.galtanix.app

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput

/**
 * Moves between steps of a screen: the new step slides in from the end going forward and from the
 * start going back. Taps are swallowed while the two steps are still moving.
 */
@Composable
fun <S> MotionContent(target: S, forward: Boolean = true, modifier: Modifier = Modifier, content: @Composable (S) -> Unit) {
    AnimatedContent(
        targetState = target,
        modifier = modifier,
        transitionSpec = {
            val direction = if (forward) 1 else -1
            (slideInHorizontally(UiMotion.spec()) { it * direction / 4 } + fadeIn(UiMotion.spec())) togetherWith
                (slideOutHorizontally(UiMotion.spec()) { -it * direction / 4 } + fadeOut(UiMotion.spec()))
        },
        label = "motion",
    ) { state ->
        val segment = transitionSegment(transition)
        // The segment's target is reached once the step has settled; until then it is moving.
        val moving = segment().targetState != transition.currentState
        Box(if (moving) Modifier.pointerInput(Unit, TransitionInputHandler) else Modifier) { content(state) }
    }
}
