/*
 * Holds one easing curve and two durations in milliseconds. spec builds a tween from them, or an
 * instant snap when the system has animations turned off.
 */
package com.galtanix.app

import android.animation.ValueAnimator
import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.FiniteAnimationSpec
import androidx.compose.animation.core.snap
import androidx.compose.animation.core.tween

object UiMotion {
    val easing = CubicBezierEasing(.2f, 0f, 0f, 1f)

    const val fast = 160
    const val duration = 280

    fun <T> spec(durationMillis: Int = duration): FiniteAnimationSpec<T> =
        if (ValueAnimator.areAnimatorsEnabled()) {
            tween(durationMillis = durationMillis, easing = easing)
        } else {
            snap(delayMillis = 0)
        }
}
