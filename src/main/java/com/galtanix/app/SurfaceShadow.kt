/*
 * Renders a two-layer rounded-rectangle shadow once into a small white bitmap, then paints it
 * around a surface of any size as a nine-patch. obtain fetches or builds the bitmap through a
 * shared LRU cache. draw copies the corners at their own size and stretches the single middle row
 * and column. The color filter passed to draw sets the final tint.
 */
package com.galtanix.app

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.util.LruCache

class SurfaceShadow private constructor(
    private val bitmap: Bitmap,
    private val geometry: SurfaceShadowGeometry,
) {
    /**
     * Scratch state reused by each draw call, so drawing allocates nothing, but calls on one
     * instance must not overlap.
     */
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
    private val source = Rect()
    private val target = RectF()
    /**
     * Corner cells end at splitX, and the one-pixel column from splitX to splitX+1 is the part
     * that stretches.
     */
    private val sx = intArrayOf(0, geometry.splitX, geometry.splitX + 1, geometry.width)
    private val sy = intArrayOf(0, geometry.splitY, geometry.splitY + 1, geometry.height)
    private val dx = FloatArray(4)
    private val dy = FloatArray(4)

    fun draw(canvas: Canvas, width: Float, height: Float, color: ColorFilter) {
        val margin = geometry.margin.toFloat()
        // Edges extend margin past the surface. A 41-pixel bitmap (splitX 20) drawn 100 wide with
        // margin 10 gives dx -10, 10, 90, 110: the corners stay 20 pixels and the middle pixel
        // stretches to 80.
        dx[0] = -margin
        dx[1] = sx[1] - margin
        dx[2] = width + margin - (geometry.width - sx[2])
        dx[3] = width + margin
        dy[0] = -margin
        dy[1] = sy[1] - margin
        dy[2] = height + margin - (geometry.height - sy[2])
        dy[3] = height + margin
        paint.colorFilter = color
        for (row in 0..2) for (col in 0..2) {
            if (col == 1 && row == 1) continue
            source.set(sx[col], sy[row], sx[col + 1], sy[row + 1])
            target.set(dx[col], dy[row], dx[col + 1], dy[row + 1])
            canvas.drawBitmap(bitmap, source, target, paint)
        }
    }

    companion object {
        /**
         * Capacity counts bitmap bytes, so about 8 MiB of shadows stay cached across every caller.
         */
        private val cache = object : LruCache<Key, SurfaceShadow>(8 * 1024 * 1024) {
            override fun sizeOf(key: Key, value: SurfaceShadow) = value.bitmap.allocationByteCount
        }

        fun obtain(
            width: Int,
            height: Int,
            radius: Float,
            margin: Int,
            density: Float,
            lifted: Boolean,
            floating: Boolean,
        ): SurfaceShadow {
            // lifted takes precedence over floating when both are set.
            val blur = (if (lifted) 9f else if (floating) 18f else 10f) * density
            val geometry = SurfaceShadowGeometry.forSize(width, height, radius, margin, blur)
            val key = Key(
                geometry = geometry,
                radius = radius,
                blur = blur,
                offset = (if (floating) 6f else 4f) * density,
                smallBlur = (if (floating) 3f else 2f) * density,
                smallOffset = density,
                opacity = if (lifted) .34f else if (floating) .16f else .10f,
                smallOpacity = if (lifted) .18f else .06f,
            )
            // Sizes clamped to the same geometry share a key and therefore one bitmap.
            cache[key]?.let { return it }
            val bitmap = Bitmap.createBitmap(geometry.width, geometry.height, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(bitmap)
            val box = RectF(
                margin.toFloat(),
                margin.toFloat(),
                margin + geometry.innerWidth.toFloat(),
                margin + geometry.innerHeight.toFloat(),
            )
            val p = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.WHITE }
            // Opacity becomes an alpha byte by truncation: .34 gives 86 and .10 gives 25.
            p.setShadowLayer(key.blur, 0f, key.offset, Color.argb((key.opacity * 255).toInt(), 255, 255, 255))
            canvas.drawRoundRect(box, radius, radius, p)
            p.setShadowLayer(
                key.smallBlur,
                0f,
                key.smallOffset,
                Color.argb((key.smallOpacity * 255).toInt(), 255, 255, 255),
            )
            canvas.drawRoundRect(box, radius, radius, p)
            return SurfaceShadow(bitmap, geometry).also { cache.put(key, it) }
        }
    }

    private data class Key(
        val geometry: SurfaceShadowGeometry,
        val radius: Float,
        val blur: Float,
        val offset: Float,
        val smallBlur: Float,
        val smallOffset: Float,
        val opacity: Float,
        val smallOpacity: Float,
    )
}
