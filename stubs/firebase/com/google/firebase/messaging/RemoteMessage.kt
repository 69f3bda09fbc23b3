// Stand-in for Firebase Cloud Messaging's RemoteMessage: the data map and id of one push.
package com.google.firebase.messaging

class RemoteMessage(val data: Map<String, String>, val messageId: String? = null)
