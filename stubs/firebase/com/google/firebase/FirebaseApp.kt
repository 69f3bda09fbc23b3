// Stand-in for Firebase's FirebaseApp: Firebase's push service can't be had here, so this small
// replacement of the client classes the app calls is compiled with the app (see README, stubs/).
package com.google.firebase

import android.content.Context

class FirebaseApp private constructor(val name: String, internal val context: Context) {
    companion object {
        @Volatile private var default: FirebaseApp? = null

        /** The stand-in is always configured: the default app exists for the running application. */
        @JvmStatic
        fun getApps(context: Context): List<FirebaseApp> = listOf(initializeApp(context))

        @JvmStatic
        fun initializeApp(context: Context): FirebaseApp = synchronized(this) {
            default?.takeIf { it.context === context.applicationContext }
                ?: FirebaseApp("[DEFAULT]", context.applicationContext).also { default = it }
        }

        @JvmStatic
        fun getInstance(): FirebaseApp = default ?: throw IllegalStateException("Default FirebaseApp is not initialized")
    }
}
