/*
 * Sizes the shadow bitmap by capping the inner box at what two blurred corners plus a stretch
 * pixel need, then adding the margin on every side.
 */
package com.galtanix.app

import kotlin.math.ceil

data class SurfaceShadowGeometry(
    val innerWidth: Int,
    val innerHeight: Int,
    val margin: Int,
) {
    val width: Int get() = innerWidth + margin * 2
    val height: Int get() = innerHeight + margin * 2
    /**
     * Splits at the middle pixel: a width of 105 gives splitX 52, leaving 52 pixels on each side
     * of it.
     */
    val splitX: Int get() = (width - 1) / 2
    val splitY: Int get() = (height - 1) / 2

    companion object {
        fun forSize(
            width: Int,
            height: Int,
            radius: Float,
            margin: Int,
            blur: Float,
        ): SurfaceShadowGeometry {
            // Wnetrze ograniczone do naroznikow z rozmyciem po obu stronach plus jeden rozciagany piksel.
            val maximumSpan = ceil((radius.coerceAtLeast(0f) + blur.coerceAtLeast(0f) * 2f) * 2f + 1f)
                .toInt()
            return SurfaceShadowGeometry(
                innerWidth = width.coerceIn(1, maximumSpan),
                innerHeight = height.coerceIn(1, maximumSpan),
                margin = margin.coerceAtLeast(0),
            )
        }
    }
}
