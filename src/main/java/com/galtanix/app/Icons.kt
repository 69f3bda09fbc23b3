/*
 * Draws named line icons on a Compose canvas and wraps them in a round tappable button. IconGlyph
 * scales a 24-unit coordinate space to the canvas, then picks the drawing steps for the given name
 * from a single when table. Several names are aliases that share one drawing. Straight polylines
 * go through drawIconPath, and curves build a Path inline. RoundIconButton centres a 22dp glyph in
 * a pressable box and gives it an accessibility label.
 */
package com.galtanix.app

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * Vector icons drawn in a 24-unit viewBox scaled to [size], stroked with width 1.8
 * and round caps/joins. Unknown names draw a small ring with a dot.
 */
@Composable
fun IconGlyph(name: String, size: Dp = 20.dp, color: Color = T.ink) {
    Canvas(Modifier.size(size)) {
        // Width and height are scaled separately, so a non-square canvas stretches the icon. For
        // example, a 40px-wide canvas gives sx = 40 / 24 ≈ 1.667.
        val sx = this.size.width / 24f
        val sy = this.size.height / 24f
        // The pivot must be the top-left corner so that viewBox point (0,0) maps to the canvas
        // origin. With the default centre pivot, the 0..24 drawing would shift away from the
        // canvas.
        withTransform({ scale(sx, sy, pivot = Offset.Zero) }) {
            // The stroke is created inside the transform, so its 1.8 width is in viewBox units and
            // is scaled too. On a 40px canvas it becomes about 3px, and it is thicker on the
            // longer axis when sx and sy differ.
            val stroke = Stroke(width = 1.8f, cap = StrokeCap.Round, join = StrokeJoin.Round)
            // drawLine takes a width instead of a Stroke style, so the stroke's width and round
            // cap are passed in separately.
            fun ln(x1: Float, y1: Float, x2: Float, y2: Float) = drawLine(color, Offset(x1, y1), Offset(x2, y2), stroke.width, cap = StrokeCap.Round)
            // Passing the stroke style gives an outlined circle. Bare drawCircle calls elsewhere,
            // with no style, fill solid dots instead.
            fun circle(cx: Float, cy: Float, r: Float) = drawCircle(color, r, Offset(cx, cy), style = stroke)
            // Rounded rectangle outline with a 3-unit corner radius unless r is given.
            fun box(x: Float, y: Float, w: Float, h: Float, r: Float = 3f) = drawRoundRect(color, Offset(x, y), Size(w, h), CornerRadius(r), style = stroke)
            // Names are matched exactly and are case-sensitive. Any name not listed falls to the
            // else branch.
            when (name) {
                "plus" -> { ln(12f, 5f, 12f, 19f); ln(5f, 12f, 19f, 12f) }
                "close", "xmark" -> { ln(6f, 6f, 18f, 18f); ln(6f, 18f, 18f, 6f) }
                "chevron.left", "chevronLeft" -> drawIconPath(color, stroke, 15f, 5f, 8f, 12f, 15f, 19f)
                "chevron.right", "chevronRight" -> drawIconPath(color, stroke, 9f, 5f, 16f, 12f, 9f, 19f)
                "chevron.down", "chevronDown" -> drawIconPath(color, stroke, 5f, 8.5f, 12f, 15.5f, 19f, 8.5f)
                "chevron.up", "chevronUp" -> drawIconPath(color, stroke, 5f, 15.5f, 12f, 8.5f, 19f, 15.5f)
                "arrow.up.arrow.down" -> {
                    // Up arrowhead with its tip at (8,3), plus a shaft along x = 8 from the top to
                    // y = 21.
                    drawIconPath(color, stroke, 3f, 8f, 8f, 3f, 13f, 8f); ln(8f, 3f, 8f, 21f)
                    // Mirrored down arrowhead with its tip at (16,21), plus a shaft along x = 16.
                    drawIconPath(color, stroke, 11f, 16f, 16f, 21f, 21f, 16f); ln(16f, 3f, 16f, 21f)
                }
                "chevrons" -> { drawIconPath(color, stroke, 9f, 8f, 12f, 5f, 15f, 8f); drawIconPath(color, stroke, 9f, 16f, 12f, 19f, 15f, 16f) }
                "home" -> { drawIconPath(color, stroke, 3f, 10f, 12f, 3f, 21f, 10f); drawIconPath(color, stroke, 5f, 9f, 5f, 21f, 10f, 21f, 10f, 14f, 14f, 14f, 14f, 21f, 19f, 21f, 19f, 9f) }
                "arrowUp", "arrow.up" -> { drawIconPath(color, stroke, 6f, 10f, 12f, 4f, 18f, 10f); ln(12f, 4f, 12f, 21f) }
                "arrowDown", "arrow.down" -> { drawIconPath(color, stroke, 6f, 14f, 12f, 20f, 18f, 14f); ln(12f, 3f, 12f, 20f) }
                "globe" -> {
                    circle(12f, 12f, 9f)
                    // The meridian is an oval 8 wide and 18 tall inside the radius-9 outline, so
                    // it touches the circle at the top and bottom.
                    drawOval(color, Offset(8f, 3f), Size(8f, 18f), style = stroke)
                    ln(3f, 12f, 21f, 12f)
                    // One Path holds two subpaths because the second moveTo starts a new open
                    // curve. This draws both latitude arcs in a single drawPath call.
                    val p = Path(); p.moveTo(5f, 6f); p.quadraticTo(12f, 10f, 19f, 6f); p.moveTo(5f, 18f); p.quadraticTo(12f, 14f, 19f, 18f)
                    drawPath(p, color, style = stroke)
                }
                "support" -> {
                    // Both cubic control points sit at y = 0, which bows the headband above the
                    // ear cups. The path then runs down the right side to y = 17 and curves toward
                    // (14,22).
                    val p = Path(); p.moveTo(3f, 13f); p.lineTo(3f, 11f); p.cubicTo(3f, 0f, 21f, 0f, 21f, 11f); p.lineTo(21f, 17f); p.quadraticTo(21f, 22f, 14f, 22f)
                    drawPath(p, color, style = stroke)
                    // Ear cups drawn over both ends of the band, with a tighter 1.5-unit corner
                    // radius.
                    box(2f, 11f, 4f, 7f, 1.5f); box(18f, 11f, 4f, 7f, 1.5f)
                }
                "key" -> { circle(8f, 8f, 4.5f); drawIconPath(color, stroke, 11.5f, 11.5f, 20f, 20f, 22f, 18f); drawIconPath(color, stroke, 17f, 17f, 19f, 15f) }
                "paperplane" -> { drawIconPath(color, stroke, 2f, 10f, 22f, 2f, 16f, 22f, 11f, 14f, 2f, 10f); drawIconPath(color, stroke, 11f, 14f, 22f, 2f); drawIconPath(color, stroke, 11f, 14f, 10f, 21f, 13f, 17f) }
                "map" -> { drawIconPath(color, stroke, 2f, 5f, 8f, 2f, 16f, 5f, 22f, 2f, 22f, 19f, 16f, 22f, 8f, 19f, 2f, 22f, 2f, 5f); ln(8f, 2f, 8f, 19f); ln(16f, 5f, 16f, 22f) }
                "person.text.rectangle", "profile" -> { circle(12f, 7f, 3.5f); val p = Path(); p.moveTo(4.5f, 21f); p.cubicTo(4.5f, 12f, 19.5f, 12f, 19.5f, 21f); drawPath(p, color, style = stroke) }
                "wallet" -> { box(2.5f, 5f, 19f, 15f); box(14f, 10f, 8f, 6f, 1.5f); drawCircle(color, 1f, Offset(17f, 13f)); drawIconPath(color, stroke, 4f, 5f, 17f, 2.5f, 19f, 5f) }
                "calendar" -> { box(3f, 5f, 18f, 16f); ln(3f, 10f, 21f, 10f); ln(8f, 3f, 8f, 7f); ln(16f, 3f, 16f, 7f); for (x in listOf(8f, 12f, 16f)) for (y in listOf(14f, 18f)) drawCircle(color, 0.8f, Offset(x, y)) }
                "bell" -> { val p = Path(); p.moveTo(5f, 17f); p.lineTo(7f, 14f); p.lineTo(7f, 9f); p.cubicTo(7f, 2f, 17f, 2f, 17f, 9f); p.lineTo(17f, 14f); p.lineTo(19f, 17f); p.close(); drawPath(p, color, style = stroke); ln(12f, 2f, 12f, 4f); val q = Path(); q.moveTo(9f, 20f); q.quadraticTo(12f, 23f, 15f, 20f); drawPath(q, color, style = stroke) }
                "bolt" -> drawIconPath(color, stroke, 14f, 2f, 5f, 14f, 11f, 14f, 10f, 22f, 20f, 9f, 13f, 9f, 14f, 2f)
                "copy" -> { box(8f, 8f, 13f, 13f, 2f); drawIconPath(color, stroke, 5f, 16f, 3f, 16f, 3f, 3f, 16f, 3f, 16f, 5f) }
                "eye", "eye.slash" -> {
                    // The control points at y = -1 and y = 25 lie outside the viewBox, but the
                    // curve itself stays inside. At t = 0.5 the top lid's y is 0.25·12 + 0.5·(−1)
                    // + 0.25·12 = 5.5, and the bottom lid reaches 18.5.
                    val p = Path(); p.moveTo(2f, 12f); p.quadraticTo(12f, -1f, 22f, 12f); p.quadraticTo(12f, 25f, 2f, 12f); p.close()
                    drawPath(p, color, style = stroke); circle(12f, 12f, 3f)
                    // Both names share the eye outline and pupil. Only "eye.slash" adds the
                    // diagonal bar.
                    if (name == "eye.slash") ln(3f, 3f, 21f, 21f)
                }
                "lock.fill", "lock" -> { box(5f, 10f, 14f, 11f, 2f); val p = Path(); p.moveTo(8f, 10f); p.lineTo(8f, 7f); p.cubicTo(8f, 1f, 16f, 1f, 16f, 7f); p.lineTo(16f, 10f); drawPath(p, color, style = stroke); ln(12f, 14f, 12f, 17f) }
                "shield" -> { val p = Path(); p.moveTo(12f, 2f); p.lineTo(21f, 6f); p.lineTo(20f, 13f); p.quadraticTo(19f, 18f, 12f, 22f); p.quadraticTo(5f, 18f, 4f, 13f); p.lineTo(3f, 6f); p.close(); drawPath(p, color, style = stroke); drawIconPath(color, stroke, 8f, 12f, 11f, 15f, 16f, 9f) }
                "sparkle", "sparkles", "chat" -> { val p = Path(); p.moveTo(12f, 2f); p.cubicTo(13.4f, 8.8f, 15.2f, 10.6f, 22f, 12f); p.cubicTo(15.2f, 13.4f, 13.4f, 15.2f, 12f, 22f); p.cubicTo(10.6f, 15.2f, 8.8f, 13.4f, 2f, 12f); p.cubicTo(8.8f, 10.6f, 10.6f, 8.8f, 12f, 2f); p.close(); drawPath(p, color, style = stroke) }
                "brain" -> { val p = Path(); p.moveTo(12f, 5f); p.cubicTo(8f, -1f, 3f, 4f, 5f, 8f); p.cubicTo(-1f, 10f, 2f, 17f, 6f, 17f); p.cubicTo(4f, 23f, 11f, 24f, 12f, 19f); p.cubicTo(13f, 24f, 20f, 23f, 18f, 17f); p.cubicTo(23f, 17f, 25f, 10f, 19f, 8f); p.cubicTo(21f, 4f, 16f, -1f, 12f, 5f); p.lineTo(12f, 19f); drawPath(p, color, style = stroke); drawIconPath(color, stroke, 6f, 8f, 9f, 10f, 7f, 14f); drawIconPath(color, stroke, 18f, 8f, 15f, 10f, 17f, 14f) }
                "questionmark.circle.fill" -> { circle(12f, 12f, 9f); val p = Path(); p.moveTo(9f, 8f); p.cubicTo(9f, 4f, 17f, 5f, 15f, 10f); p.quadraticTo(12f, 12f, 12f, 14f); drawPath(p, color, style = stroke); drawCircle(color, 1f, Offset(12f, 17.5f)) }
                "info.circle" -> { circle(12f, 12f, 9f); drawCircle(color, 1f, Offset(12f, 7f)); drawIconPath(color, stroke, 10f, 11f, 12f, 11f, 12f, 17f); ln(10f, 17f, 14f, 17f) }
                "person" -> { circle(12f, 7f, 3.5f); val p = Path(); p.moveTo(4.5f, 21f); p.cubicTo(4.5f, 12f, 19.5f, 12f, 19.5f, 21f); drawPath(p, color, style = stroke) }
                "pencil" -> { drawIconPath(color, stroke, 4f, 15f, 15f, 4f, 20f, 9f, 9f, 20f, 3f, 21f, 4f, 15f); ln(12f, 7f, 17f, 12f) }
                "target" -> { circle(12f, 12f, 9f); circle(12f, 12f, 5f); drawCircle(color, 1.6f, Offset(12f, 12f)) }
                "error" -> { circle(12f, 12f, 9f); ln(12f, 6.5f, 12f, 12.5f); drawCircle(color, 1f, Offset(12f, 17f)) }
                "checkmark.circle" -> { circle(12f, 12f, 9f); drawIconPath(color, stroke, 7.5f, 12f, 10.5f, 15f, 16.5f, 8.5f) }
                "check", "checkmark" -> drawIconPath(color, stroke, 4f, 12f, 9f, 17f, 20f, 6f)
                "ellipsis" -> for (x in listOf(5f, 12f, 19f)) drawCircle(color, 1.6f, Offset(x, 12f))
                "refresh" -> { val p = Path(); p.moveTo(20f, 10f); p.cubicTo(18f, 1f, 5f, 1f, 3f, 11f); p.moveTo(4f, 14f); p.cubicTo(6f, 23f, 19f, 23f, 21f, 13f); drawPath(p, color, style = stroke); drawIconPath(color, stroke, 15f, 10f, 21f, 10f, 21f, 4f); drawIconPath(color, stroke, 9f, 14f, 3f, 14f, 3f, 20f) }
                "external", "arrow.up.right" -> { drawIconPath(color, stroke, 13f, 3f, 21f, 3f, 21f, 11f); ln(11f, 13f, 21f, 3f); drawIconPath(color, stroke, 9f, 5f, 4f, 5f, 4f, 20f, 19f, 20f, 19f, 15f) }
                "logout" -> { drawIconPath(color, stroke, 10f, 3f, 4f, 3f, 4f, 21f, 10f, 21f); drawIconPath(color, stroke, 16f, 7f, 21f, 12f, 16f, 17f); ln(9f, 12f, 21f, 12f) }
                "checklist" -> for (y in listOf(6f, 12f, 18f)) { drawIconPath(color, stroke, 3f, y, 5f, y + 2f, 8f, y - 2f); ln(12f, y, 21f, y) }
                "trash" -> { drawIconPath(color, stroke, 5f, 7f, 6f, 21f, 18f, 21f, 19f, 7f); ln(3f, 7f, 21f, 7f); drawIconPath(color, stroke, 8f, 7f, 8f, 3f, 16f, 3f, 16f, 7f); ln(10f, 11f, 10f, 17f); ln(14f, 11f, 14f, 17f) }
                else -> { circle(12f, 12f, 8f); drawCircle(color, 1.5f, Offset(12f, 12f)) }
            }
        }
    }
}

/**
 * Reads xy as (x, y) pairs. The first pair starts the path, and each later pair adds a straight
 * segment. The shape stays open unless the last pair repeats the first, as the paperplane outline
 * does. For example, 15,5, 8,12, 15,19 draws the left chevron as two segments meeting at (8,12).
 */
private fun DrawScope.drawIconPath(color: Color, stroke: Stroke, vararg xy: Float) {
    val p = Path(); var i = 0
    // The i + 1 < size check means an odd trailing value is ignored. Fewer than two values produce
    // an empty path.
    while (i + 1 < xy.size) { if (i == 0) p.moveTo(xy[i], xy[i + 1]) else p.lineTo(xy[i], xy[i + 1]); i += 2 }
    // Drawn with the caller's stroke, so polylines share the round caps and joins and the 1.8
    // width of the other shapes.
    drawPath(p, color, style = stroke)
}

@Composable
fun RoundIconButton(name: String, onClick: () -> Unit, modifier: Modifier = Modifier, color: Color = T.ink, size: Dp = 40.dp) {
    // The caller's modifier comes first, then the fixed size, the press handling and the
    // semantics. A few names map to fixed Russian labels, and the aliases chevronLeft and
    // chevron.left share one label. Any other name is used as the content description exactly as
    // given.
    Box(modifier.size(size).pressable(action = onClick).semantics { contentDescription = when (name) { "chevronLeft" -> "Назад"; "calendar" -> "Календарь"; "close" -> "Закрыть"; "xmark" -> "Закрыть"; "chevron.left" -> "Назад"; "refresh" -> "Обновить"; else -> name } }, contentAlignment = Alignment.Center) {
        // The glyph is always 22dp, whatever the button size. At the default 40dp,
        // contentAlignment centres it with a 9dp margin on each side.
        IconGlyph(name, 22.dp, color)
    }
}
