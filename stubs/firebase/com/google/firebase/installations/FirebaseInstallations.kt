// Stand-in for Firebase Installations: the installation id is made once and kept on the device.
package com.google.firebase.installations

import android.content.Context
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.FirebaseApp
import java.util.UUID

class FirebaseInstallations private constructor(private val app: FirebaseApp) {
    /**
     * Completes at once from local storage, with no server call; Firebase's own id task may
     * contact its servers and fail.
     */
    val id: Task<String>
        get() = Tasks.forResult(installationId(app.context))

    companion object {
        @JvmStatic
        fun getInstance(): FirebaseInstallations = FirebaseInstallations(FirebaseApp.getInstance())

        internal fun installationId(context: Context): String = synchronized(this) {
            val prefs = context.getSharedPreferences("firebase_installations_stub", Context.MODE_PRIVATE)
            prefs.getString("fid", null) ?: UUID.randomUUID().toString().replace("-", "").take(22)
                .also { prefs.edit().putString("fid", it).commit() }
        }
    }
}
