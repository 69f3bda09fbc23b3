// Stand-in for Firebase Cloud Messaging's client: register() hands the installation id to the
// app's messaging service through onRegistered, as the push service would.
package com.google.firebase.messaging

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.FirebaseApp
import com.google.firebase.installations.FirebaseInstallations

class FirebaseMessaging private constructor(private val app: FirebaseApp) {
    var isAutoInitEnabled: Boolean
        get() = app.context.getSharedPreferences("firebase_messaging_stub", 0).getBoolean("auto_init", false)
        set(value) { app.context.getSharedPreferences("firebase_messaging_stub", 0).edit().putBoolean("auto_init", value).apply() }

    fun register(): Task<String> {
        val id = FirebaseInstallations.installationId(app.context)
        FirebaseMessagingService.withService(app.context) { onRegistered(id) }
        return Tasks.forResult(id)
    }

    companion object {
        @JvmStatic
        fun getInstance(): FirebaseMessaging = FirebaseMessaging(FirebaseApp.getInstance())
    }
}
