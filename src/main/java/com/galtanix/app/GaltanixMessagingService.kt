/*
 * Saves the push installation identifier and turns incoming data messages into notifications for
 * the signed-in account. A new identifier clears the saved binding and calls
 * PushRuntime.registrationChanged so registration can be redone. Each message is handled under
 * PushRuntime.deliveryLock. PushPolicy decides whether it may be shown. Its event ID is then
 * checked against that account's list of shown IDs in the "push" preferences. The ID is recorded
 * through PushPolicy.rememberEvent only after notify succeeds.
 */
package com.galtanix.app

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import org.json.JSONArray

class GaltanixMessagingService : FirebaseMessagingService() {
    override fun onRegistered(installationId: String) {
        val preferences = getSharedPreferences("push", Context.MODE_PRIVATE)
        // If the identifier is unchanged, return early so the existing binding is kept and no
        // re-registration is triggered.
        if (preferences.getString("firebase_fid", null) == installationId) return
        preferences.edit()
            .putString("firebase_fid", installationId)
            .remove("binding")
            .apply()
        PushRuntime.registrationChanged()
    }

    override fun onMessageReceived(message: RemoteMessage) {
        // Holding the lock across reading, checking and writing shown_events keeps two concurrent
        // deliveries of one event from both passing the duplicate check.
        synchronized(PushRuntime.deliveryLock) {
            val preferences = getSharedPreferences("push", Context.MODE_PRIVATE)
            // A missing or unreadable session gives a null account instead of throwing.
            val account = runCatching { SecureStore(this).read("session")?.optJSONObject("account")?.text("account_id") }.getOrNull()
            if (!PushPolicy.mayDisplay(message.data["account_id"], account, preferences.getString("bound_owner", null), account != null && preferences.getBoolean("enabled:$account", false), PushRuntime.allowed(this))) return
            // Falls back to messageId. A blank ID, or one over 256 characters, drops the message.
            val eventID = (message.data["event_id"] ?: message.messageId)?.takeIf { it.isNotBlank() && it.length <= 256 } ?: return
            val eventsKey = "shown_events:$account"
            // Stored JSON that cannot be parsed is treated as an empty history.
            val events = runCatching { JSONArray(preferences.getString(eventsKey, "[]")).let { array -> List(array.length()) { array.getString(it) } } }.getOrDefault(emptyList())
            if (eventID in events) return
            PushRuntime.channel(this)
            val intent = Intent(this, MainActivity::class.java)
                .putExtra("notification_destination", "home")
                .putExtra("notification_account", account)
                .setData(Uri.parse("galtanix://notification/$account/${Uri.encode(eventID)}"))
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
            val pending = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
            val body = message.data["body"].orEmpty()
            val notification = NotificationCompat.Builder(this, PushRuntime.CHANNEL).setSmallIcon(R.drawable.ic_notification).setContentTitle(message.data["title"] ?: "Тризор").setContentText(body).setStyle(NotificationCompat.BigTextStyle().bigText(body)).setAutoCancel(true).setOnlyAlertOnce(true).setContentIntent(pending).build()
            try {
                NotificationManagerCompat.from(this).notify("galtanix:$account:$eventID", 0, notification)
                // Saved only after notify succeeds. A SecurityException leaves the ID unrecorded,
                // so a later delivery can still show it.
                preferences.edit().putString(eventsKey, JSONArray(PushPolicy.rememberEvent(events, eventID)).toString()).apply()
            } catch (_: SecurityException) {
            }
        }
    }
}
