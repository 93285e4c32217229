// Stand-in for Firebase Cloud Messaging: the real library (com.google.firebase:firebase-messaging)
// can't be had here. Only the callbacks the app overrides are declared.
package com.google.firebase.messaging

import android.app.Service
import android.content.Intent
import android.os.IBinder

open class FirebaseMessagingService : Service() {
    override fun onBind(intent: Intent?): IBinder? = null

    /**
     * Nothing here ever calls onMessageReceived, unlike the real service, which calls it for each
     * incoming message.
     */
    open fun onMessageReceived(message: RemoteMessage) {}

    open fun onNewToken(token: String) {}
}
