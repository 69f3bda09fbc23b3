/*
 * Activates AppAnalytics once at process start, after the base Application setup.
 */
package com.galtanix.app

import android.app.Application
import com.galtanix.app.analytics.AppAnalytics

class GaltanixApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        AppAnalytics.activate(this)
    }
}
