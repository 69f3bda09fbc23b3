/*
 * Animates three colored ribbons that wind as a tilted helix and periodically flatten into a fixed
 * flat layout, then renders them as a depth-sorted mesh of colored triangles. update must run
 * before draw: it recomputes 3D coordinates, perspective-projected screen points and per-vertex
 * colors, sorts triangles far to near and refills the arrays that draw passes to
 * Canvas.drawVertices. The non-compact variant also paints three radial glow halos beneath the
 * mesh. All buffers are allocated once and reused every frame.
 */
package com.galtanix.app

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.RadialGradient
import android.graphics.Shader
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlin.math.sqrt

internal class RibbonMesh(
    private val compact: Boolean,
    private val onBlue: Boolean
) {
    private val segments = if (compact) 22 else 64
    /**
     * Besides the segments + 1 evenly spaced rings, two extra rings sit at the feather positions
     * near each end; e.g. 22 segments give 25 rings.
     */
    private val rings = segments + 3
    /**
     * Offsets across the ribbon width, one vertex per entry on every ring; the two outermost
     * entries are made transparent in update.
     */
    private val across = doubleArrayOf(-1.0, -0.96, -0.55, 0.0, 0.62, 0.96, 1.0)
    /**
     * One coordinate per ribbon, ring and width offset: 3 × 25 × 7 = 525 in compact mode.
     */
    private val coordinateCount = rings * 3 * across.size
    private val xyz = FloatArray(coordinateCount * 3)
    private val xy = FloatArray(coordinateCount * 2)
    private val colors = IntArray(coordinateCount)
    /**
     * Two triangles per quad between neighboring rings and offsets; compact mode gives 24 × 3 × 6
     * × 2 = 864.
     */
    private val triangles = ArrayList<Triangle>((rings - 1) * 3 * (across.size - 1) * 2)

    init {
        for (ribbon in 0..2) for (ring in 0 until rings - 1) for (side in 0 until across.lastIndex) {
            // Same indexing as base + side in update; b is the same offset on the next ring.
            val a = ribbon * rings * across.size + ring * across.size + side
            val b = a + across.size
            // The creation index breaks depth ties, so equal depths sort the same way every frame.
            triangles += Triangle(a, b, a + 1, triangles.size)
            triangles += Triangle(a + 1, b, b + 1, triangles.size)
        }
    }

    private val ordering = compareBy<Triangle> { it.depth }.thenBy { it.order }
    /**
     * Three points of two floats per triangle, rewritten in sorted order on each update.
     */
    private val vertices = FloatArray(triangles.size * 6)
    private val vertexColors = IntArray(triangles.size * 3)
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.WHITE }
    private val glowPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val glowMatrix = Matrix()
    private val palette = if (onBlue)
        intArrayOf(0xFFF7FCFF.toInt(), 0xFF84DDFF.toInt(), 0xFFD2B8FF.toInt())
    else intArrayOf(0xFF0056F9.toInt(), 0xFF7D2AC4.toInt(), 0xFF36A0EF.toInt())
    /**
     * One gradient per ribbon color over a unit radius, placed by draw through its local matrix;
     * alpha falls from 0x36 at the center to 0x13 at 38% and to fully transparent at the rim.
     */
    private val halos = Array(3) { channel ->
        val color = palette[channel] and 0x00ffffff
        RadialGradient(
            0f, 0f, 1f,
            intArrayOf(0x36000000 or color, 0x13000000 or color, color),
            floatArrayOf(0f, .38f, 1f), Shader.TileMode.CLAMP
        )
    }
    /**
     * Scratch result of rotateWidth, read immediately afterwards for the current ring.
     */
    private val widthVector = DoubleArray(3)
    private var clock = 0.0
    private var centerX = 0f
    private var centerY = 0f
    private var scale = 0f
    private var assembly = 0.0

    fun update(time: Double, width: Float, height: Float) {
        centerX = width * .5f
        centerY = height * .5f
        scale = minOf(width, height) * .7f
        clock = time
        // Loop of 7.8 time units: assembly rises over 0.15–1.25 and falls over 2.05–3.3; e.g.
        // cycle 1.5 gives assembly 1, cycles 0 and 4 give 0.
        val cycle = time % 7.8
        val groupedOut = smoother(.15, 1.25, cycle)
        val groupedIn = smoother(2.05, 3.3, cycle)
        assembly = groupedOut * (1.0 - groupedIn)
        val breathing = 0.78 + sin(time * .28) * .14
        val turn = cos(time * .25) * .22
        // Shared camera: tilt about x by breathing, then turn about y.
        val c1 = cos(breathing)
        val s1 = sin(breathing)
        val c2 = cos(turn)
        val s2 = sin(turn)

        for (ribbon in 0..2) {
            val phaseOffset = Math.PI * 2 * ribbon / 3
            val radius = .37 + ribbon * .075
            val parameterSpeed = 1.4
            // Length in scaled units, used only to size the feather: helix arc length π·radius·1.4
            // blends to the flat length, 0.474 for ribbons 0 and 1 and 0.74·√(1 + 0.24²) for the
            // slanted ribbon 2.
            val helixLength = lerp(PI * radius * parameterSpeed,
                                   if (ribbon < 2) .474 else sqrt(1.0576) * .74, assembly) * scale
            // Feather is the u step to the second and second-last rings: about 0.7 units along the
            // ribbon, capped at 0.45 of a segment; e.g. length 300 with 64 segments gives 0.00233.
            val feather = minOf(.7 / maxOf(helixLength, 1.0),
                                .45 / segments)
            for (ring in 0 until rings) {
                val u = when (ring) {
                    0 -> 0.0
                    1 -> feather
                    rings - 2 -> 1.0 - feather
                    rings - 1 -> 1.0
                    else -> (ring - 1).toDouble() / segments
                }
                val phase = u * PI * parameterSpeed + phaseOffset + time * .43
                val c = cos(phase)
                val s = sin(phase)
                val helixX = radius * c
                val helixY = radius * s
                // Wobble plus a per-ribbon z layer of −0.045, 0 and +0.045.
                val helixZ = sin(phase * 2 - phaseOffset + time * .3) * .085 +
                             (ribbon - 1) * .045

                // Tilt and turn the helix with the shared camera.
                val y1 = helixY * c1 - helixZ * s1
                val z1 = helixY * s1 + helixZ * c1
                val x1 = helixX * c2 + z1 * s2
                val z2 = -helixX * s2 + z1 * c2

                // Flat target position once the ribbons have assembled.
                val latticeY = if (ribbon < 2) -.29 else u * .74 - .245
                val latticeX = when (ribbon) {
                    0 -> u * .474 - .47
                    1 -> u * .474 - .004
                    else -> 0.0
                }
                val latticeZ = if (ribbon < 2) .026 + ribbon * .001 else -.055
                // The flat layout shears x by −0.24·y, slanting ribbon 2, while ribbons 0 and 1
                // lie end to end at y −0.29.
                val px = lerp(x1, latticeX - .24 * latticeY, assembly)
                val py = lerp(y1, latticeY, assembly)
                val pz = lerp(z2, latticeZ, assembly)

                val base = (ribbon * rings + ring) * across.size
                // Width direction is the helix's radial vector (c, s, 0) put through the same two
                // camera rotations, so it stays unit length.
                val wx0 = c * c2 + s * s1 * s2
                val wy0 = s * c1
                val wz0 = -c * s2 + s * s1 * c2
                // Flat width directions as unit vectors: (−0.24, 1)/√1.0576 is the sheared
                // vertical across ribbons 0 and 1, and (1, 0) runs across slanted ribbon 2.
                val fw = if (ribbon < 2) -.24 / sqrt(1.0576) else 1.0
                val fh = if (ribbon < 2) 1 / sqrt(1.0576) else 0.0
                rotateWidth(wx0, wy0, wz0, fw, fh, assembly)
                val helixWidth = .029 + sin(u * PI) * .009
                val segmentLatticeWidth = if (ribbon < 2) sqrt(1.0576) * .085 else .095
                val segmentWidth = lerp(helixWidth, segmentLatticeWidth, assembly)
                val crest = .5 + .5 * sin(u * PI * 2 - time * .7 + ribbon * .55)
                // Assembly pulls each hue up to 80% toward a shared color.
                val hue = blend(palette[ribbon], if (onBlue) 0xFFF0F8FF.toInt() else palette[0], assembly * .8)
                // End rings stay hidden, except the inner ends, which fade in
                // as the ribbons assemble.
                val innerCap = (ribbon == 0 && ring == rings - 1) ||
                               (ribbon == 1 && ring == 0)
                // Both end rings are invisible, except that the inner caps fade in with assembly;
                // e.g. assembly 0.5 gives alpha 128.
                val rimAlpha = when {
                    ring == 0 || ring == rings - 1 ->
                        if (innerCap) (255.0 * assembly).roundToInt() else 0
                    else -> 255
                }

                for (side in across.indices) {
                    val width = across[side]
                    val coordinate = base + side
                    val x = px + widthVector[0] * width * segmentWidth
                    val y = py + widthVector[1] * width * segmentWidth
                    val z = pz + widthVector[2] * width * segmentWidth
                    xyz[coordinate * 3] = x.toFloat()
                    xyz[coordinate * 3 + 1] = y.toFloat()
                    xyz[coordinate * 3 + 2] = z.toFloat()
                    // Perspective with the eye at z = 3.5: larger z is nearer and spreads farther
                    // from the center.
                    val perspective = 3.5 / (3.5 - z)
                    xy[coordinate * 2] = centerX + (x * perspective * scale).toFloat()
                    xy[coordinate * 2 + 1] = centerY + (y * perspective * scale).toFloat()

                    val outerEdge = side == 0 || side == across.lastIndex
                    // Negative shades blend toward deep blue and positive ones toward white by
                    // their magnitude; crest moves a highlight band along the ribbon.
                    val rimShade = when (side) {
                        0, 1 -> -.26
                        2 -> -.06
                        3 -> .13 + .09 * crest
                        4 -> .38 + .2 * crest
                        else -> .1
                    }
                    val shaded = blend(hue,
                                       if (rimShade >= 0) 0xffffffff.toInt() else 0xFF132C69.toInt(),
                                       abs(rimShade))
                    // Transparent outer edges let color interpolation fade each ribbon's rim
                    // softly.
                    val alpha = if (outerEdge) 0 else rimAlpha
                    colors[coordinate] = (alpha shl 24) or (shaded and 0x00ffffff)
                }
            }
        }

        // Average z of the three corners serves as the painter's depth.
        for (triangle in triangles) {
            triangle.depth = (xyz[triangle.a * 3 + 2] + xyz[triangle.b * 3 + 2] +
                              xyz[triangle.c * 3 + 2]) / 3f
        }
        // Ascending z puts far triangles first, so nearer ones paint over them.
        triangles.sortWith(ordering)
        var vertex = 0
        for (triangle in triangles) {
            putVertex(vertex++, triangle.a)
            putVertex(vertex++, triangle.b)
            putVertex(vertex++, triangle.c)
        }
    }

    fun draw(canvas: Canvas) {
        if (!compact) for (i in 0..2) {
            val angle = clock * .22 + i * Math.PI * 2 / 3
            val breakup = assembly.toFloat()
            // Halos orbit the center and close onto it as the ribbons assemble.
            val orbit = scale * .16f * (1f - breakup)
            val x = centerX + cos(angle).toFloat() * orbit
            val y = centerY + sin(angle).toFloat() * orbit
            val radius = scale * (.57f + sin(clock * .6 + i).toFloat() * .03f)
            // Scale then translate maps the unit gradient onto this circle.
            glowMatrix.setScale(radius, radius)
            glowMatrix.postTranslate(x, y)
            halos[i].setLocalMatrix(glowMatrix)
            glowPaint.shader = halos[i]
            canvas.drawCircle(x, y, radius, glowPaint)
        }
        // The vertex count passed is the float count of the array, two floats per point, with
        // per-vertex colors and no texture coordinates or indices.
        canvas.drawVertices(Canvas.VertexMode.TRIANGLES, vertices.size,
                            vertices, 0, null, 0, vertexColors, 0, null, 0, 0, paint)
    }

    /**
     * depth is overwritten on every update before sorting.
     */
    private class Triangle(val a: Int, val b: Int, val c: Int, val order: Int) {
        var depth = 0f
    }

    private fun putVertex(mesh: Int, coordinate: Int) {
        vertices[mesh * 2] = xy[coordinate * 2]
        vertices[mesh * 2 + 1] = xy[coordinate * 2 + 1]
        vertexColors[mesh] = colors[coordinate]
    }

    /**
     * Writes a unit width vector to widthVector, exactly the start at 0 and the flat target at 1.
     */
    private fun rotateWidth(x: Double, y: Double, z: Double,
                            targetX: Double, targetY: Double, howMuch: Double) {
        if (howMuch <= 0) { widthVector[0] = x; widthVector[1] = y; widthVector[2] = z; return }
        if (howMuch >= 1) { widthVector[0] = targetX; widthVector[1] = targetY; widthVector[2] = 0.0; return }
        // Blend toward the target, bulging out of plane midway, then renormalize.
        var mx = lerp(x, targetX, howMuch)
        var my = lerp(y, targetY, howMuch)
        var mz = (1 - howMuch) * z + sin(PI * howMuch) * .95
        val length = maxOf(sqrt(mx * mx + my * my + mz * mz), 1e-6)
        mx /= length; my /= length; mz /= length
        widthVector[0] = mx; widthVector[1] = my; widthVector[2] = mz
    }

    /**
     * Smootherstep 6n⁵ − 15n⁴ + 10n³, clamped to the edges; e.g. the midpoint gives 0.5.
     */
    private fun smoother(edge0: Double, edge1: Double, value: Double): Double {
        val n = ((value - edge0) / (edge1 - edge0)).coerceIn(0.0, 1.0)
        return n * n * n * (n * (n * 6 - 15) + 10)
    }

    private fun lerp(a: Double, b: Double, amount: Double) = a + (b - a) * amount
    /**
     * Blends the RGB channels separately with rounding and always returns opaque alpha; e.g. 0 and
     * 255 at 0.5 give 128.
     */
    private fun blend(a: Int, b: Int, amount: Double): Int {
        val red = lerp((a ushr 16 and 255).toDouble(), (b ushr 16 and 255).toDouble(), amount).roundToInt()
        val green = lerp((a ushr 8 and 255).toDouble(), (b ushr 8 and 255).toDouble(), amount).roundToInt()
        val blue = lerp((a and 255).toDouble(), (b and 255).toDouble(), amount).roundToInt()
        return 0xff shl 24 or (red shl 16) or (green shl 8) or blue
    }
}
