/*
 * Hosts the Compose UI and sends notification taps to the shared AppModel, whether the tap starts
 * the activity or arrives as a new intent.
 */
package com.galtanix.app

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.lifecycle.ViewModelProvider

class MainActivity : ComponentActivity() {
    private val model: AppModel by lazy {
        ViewModelProvider(this)[AppModel::class.java]
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        consumeNotification(intent)
        setContent { GaltanixTheme { GaltanixApp(model) } }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replaces the stored intent so that later getIntent calls return the tapped
        // notification's intent.
        setIntent(intent)
        consumeNotification(intent)
    }

    private fun consumeNotification(intent: Intent?) {
        // Only a "home" destination is handled; an account extra that is missing is passed as
        // null.
        if (intent?.getStringExtra("notification_destination") != "home") return
        val notificationAccount = intent.getStringExtra("notification_account")
        // Clearing the extras means a later pass over the same intent object finds no destination
        // and does nothing.
        intent.removeExtra("notification_destination")
        intent.removeExtra("notification_account")
        model.notificationOpened(notificationAccount)
    }
}
