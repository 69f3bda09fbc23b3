/*
 * Process-wide push state: holds a weak reference to the attached NotificationsController, reports
 * whether Firebase and notification permission are ready, and creates the reminder channel.
 */
package com.galtanix.app

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.pm.PackageManager
import android.os.Handler
import android.os.Looper
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import com.google.firebase.FirebaseApp
import java.lang.ref.WeakReference

object PushRuntime {
    /**
     * Weak, so the held controller can still be garbage collected; detach clears it only for the
     * same instance, so a late detach cannot drop a newer controller.
     */
    private var controller = WeakReference<NotificationsController?>(null)
    val deliveryLock = Any()
    const val CHANNEL = "galtanix_reminders"

    fun attach(value: NotificationsController) {
        controller = WeakReference(value)
    }

    fun detach(value: NotificationsController) {
        if (controller.get() === value) controller.clear()
    }

    fun registrationChanged() {
        // Posts to the main looper so refresh runs on the UI thread from any caller thread;
        // nothing happens if no controller is attached by then.
        Handler(Looper.getMainLooper()).post { controller.get()?.refresh() }
    }

    fun configured(context: Context): Boolean = FirebaseApp.getApps(context).any { it.name == "[DEFAULT]" }

    fun allowed(context: Context): Boolean =
        ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) ==
            PackageManager.PERMISSION_GRANTED &&
            NotificationManagerCompat.from(context).areNotificationsEnabled()

    fun channel(context: Context) {
        context.getSystemService(NotificationManager::class.java)!!.createNotificationChannel(
            NotificationChannel(CHANNEL, "План и итоги дня", NotificationManager.IMPORTANCE_DEFAULT).apply {
                description = "Напоминания о действиях и подведении итогов дня"
            }
        )
    }
}
