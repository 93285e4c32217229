// Stand-in for Firebase Cloud Messaging: the real library (com.google.firebase:firebase-messaging)
// can't be had here. Built from a message bundle, as the real class is.
package com.google.firebase.messaging

import android.os.Bundle

class RemoteMessage(private val bundle: Bundle) {
    // The sender's data payload: the bundle's string entries without the transport's own keys.
    val data: Map<String, String>
        get() = bundle.keySet()
            .filterNot { it.startsWith("google.") || it.startsWith("gcm.") || it in setOf("from", "message_type", "collapse_key") }
            .mapNotNull { key -> bundle.getString(key)?.let { key to it } }
            .toMap()
}
