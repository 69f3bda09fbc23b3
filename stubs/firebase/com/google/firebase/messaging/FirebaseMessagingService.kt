// Stand-in for Firebase Cloud Messaging's service base class. deliver() plays the push service's
// part: it hands one message to the service the app declares for MESSAGING_EVENT.
package com.google.firebase.messaging

import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder

abstract class FirebaseMessagingService : Service() {
    open fun onRegistered(installationId: String) {}

    open fun onMessageReceived(message: RemoteMessage) {}

    override fun onBind(intent: Intent?): IBinder? = null

    companion object {
        internal fun withService(context: Context, block: FirebaseMessagingService.() -> Unit) {
            val intent = Intent("com.google.firebase.MESSAGING_EVENT").setPackage(context.packageName)
            val info = context.packageManager.queryIntentServices(intent, 0).firstOrNull()?.serviceInfo ?: return
            val service = Class.forName(info.name).getDeclaredConstructor().newInstance() as FirebaseMessagingService
            service.attachBaseContext(context.applicationContext)
            service.block()
        }

        @JvmStatic
        fun deliver(context: Context, message: RemoteMessage) = withService(context) { onMessageReceived(message) }
    }
}
