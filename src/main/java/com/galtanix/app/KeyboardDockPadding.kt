/*
 * Pads a composable's bottom by an amount that moves between two values as the on-screen keyboard
 * opens or closes. It reads the current keyboard inset and the start and end points of the
 * keyboard animation, then sets the padding in proportion to how far the keyboard has moved.
 */
package com.galtanix.app

import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.ime
import androidx.compose.foundation.layout.imeAnimationSource
import androidx.compose.foundation.layout.imeAnimationTarget
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.layout.layout
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.constrainHeight
import androidx.compose.ui.unit.offset
import kotlin.math.roundToInt

@OptIn(ExperimentalLayoutApi::class)
fun Modifier.keyboardDockPadding(hidden: Dp, shown: Dp): Modifier = composed {
    val density = LocalDensity.current
    val ime = WindowInsets.ime
    val source = WindowInsets.imeAnimationSource
    val target = WindowInsets.imeAnimationTarget
    layout { measurable, constraints ->
        val currentBottom = ime.getBottom(density)
        // The floor of 1 keeps the division below from dividing by zero when no keyboard is
        // present.
        val range = maxOf(currentBottom, source.getBottom(density), target.getBottom(density), 1)
        val progress = (currentBottom.toFloat() / range).coerceIn(0f, 1f)
        // For example, current 300 px over a range of 600 px gives progress 0.5, so padding of 0
        // px hidden and 40 px shown becomes 20 px.
        val inset = (hidden.toPx() + (shown.toPx() - hidden.toPx()) * progress).roundToInt().coerceAtLeast(0)
        val placeable = measurable.measure(constraints.offset(vertical = -inset))
        // The child is placed at the top, so the inset becomes empty space under it.
        layout(placeable.width, constraints.constrainHeight(placeable.height + inset)) {
            placeable.placeRelative(0, 0)
        }
    }
}
