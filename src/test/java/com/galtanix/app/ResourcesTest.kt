/*
 * Loads app resources under Robolectric by their R ids: the application class, the app name, a
 * font, a bitmap drawable 64 pixels wide, a color, and the app theme, whose windowBackground must
 * refer to that color resource.
 */
package com.galtanix.app

import android.app.Application
import android.graphics.drawable.BitmapDrawable
import androidx.core.content.res.ResourcesCompat
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ResourcesTest {
    private val app: Application = ApplicationProvider.getApplicationContext()

    @Test fun resourcesLoadUnderTheIdsOfRJava() {
        assertTrue(app is GaltanixApplication)
        assertEquals("Тризор", app.getString(R.string.app_name))
        assertNotNull(ResourcesCompat.getFont(app, R.font.onest_semibold))
        val token = app.getDrawable(R.drawable.galtanix_token) as BitmapDrawable
        assertEquals(64, token.bitmap.width)
        assertEquals(0xFFF4F1EA.toInt(), app.getColor(R.color.galtanix_bg))
        val theme = app.resources.newTheme().apply { applyStyle(R.style.Theme_Galtanix, true) }
        // getResourceId gives the referenced id, so this checks that the theme points at the color
        // resource itself rather than at an equal value; recycle releases the TypedArray.
        val attrs = theme.obtainStyledAttributes(intArrayOf(android.R.attr.windowBackground))
        assertEquals(R.color.galtanix_bg, attrs.getResourceId(0, 0))
        attrs.recycle()
    }
}
