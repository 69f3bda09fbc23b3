/*
 * Holds one confetti particle's position, timing, drift, phase, size and color.
 */
package com.galtanix.app

import androidx.compose.ui.graphics.Color

internal data class ConfettiParticle(
    val x: Float,
    val delay: Double,
    val duration: Double,
    val drift: Float,
    val phase: Float,
    val size: Float,
    val color: Color
)
