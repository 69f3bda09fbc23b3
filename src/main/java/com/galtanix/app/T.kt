/*
 * Holds the app's color palette, derived tints and Onest-based text styles in one shared object.
 */
package com.galtanix.app

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.colorspace.ColorSpaces
import androidx.compose.ui.text.PlatformTextStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

@Suppress("unused")
object T {
    val blue = Color(0xFF0056F9)
    val ink = Color(0xFF060606)
    val bg = Color(0xFFFFFEFE)
    val muted = Color(0xFF8A8A8E)
    val purple = Color(0xFF7D2AC4)
    val orange = Color(0xFFF07A1F)
    val green = Color(0xFF469B6F)
    val red = Color(0xFFE73D4C)
    val yellow = Color(0xFFF3AF4B)

    /**
     * Blends base toward bg in sRGB and ignores base's alpha. A percent of 0 returns bg, 100
     * returns base, and values outside 0..100 are clamped.
     */
    fun tint(base: Color, percent: Int): Color {
        val amount = percent.coerceIn(0, 100) / 100f
        val source = base.convert(ColorSpaces.Srgb)
        return Color(
            red = bg.red + (source.red - bg.red) * amount,
            green = bg.green + (source.green - bg.green) * amount,
            blue = bg.blue + (source.blue - bg.blue) * amount,
        )
    }

    /**
     * These lines must stay below bg and the base colors, because object properties initialize in
     * declaration order and tint reads bg. As an example, tint(ink, 6) puts red at about 0.94.
     */
    val card = tint(ink, 6)
    val deep = tint(ink, 8)
    val line = tint(ink, 16)
    val soft = tint(blue, 8)

    /**
     * Slot 1 maps to purple, slot 2 to orange, and every other value to blue.
     */
    fun goal(slot: Int) = when (slot) {
        1 -> purple
        2 -> orange
        else -> blue
    }

    val font = FontFamily(
        Font(R.font.onest_regular),
        Font(R.font.onest_medium, FontWeight.Medium),
        Font(R.font.onest_semibold, FontWeight.SemiBold),
        Font(R.font.onest_bold, FontWeight.Bold),
        Font(R.font.onest_extrabold, FontWeight.ExtraBold),
    )

    /**
     * Line height is 1.28 times the size, so 16 gives 20.48sp. Color stays unspecified for the
     * caller to supply.
     */
    fun text(size: Int = 16, weight: FontWeight = FontWeight.Normal) = TextStyle(
        color = Color.Unspecified,
        fontSize = size.sp,
        fontWeight = weight,
        fontFamily = font,
        letterSpacing = 0.sp,
        lineHeight = (size * 1.28f).sp,
        platformStyle = PlatformTextStyle(includeFontPadding = false),
    )
}
