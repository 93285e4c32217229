// Stand-in for Firebase Cloud Messaging: the real library (com.google.firebase:firebase-messaging)
// can't be had here. It keeps one random token per app install instead of asking Google's servers.
package com.google.firebase.messaging

import android.content.Context
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.FirebaseApp
import java.util.UUID

class FirebaseMessaging private constructor(private val context: Context) {
    val token: Task<String>
        get() {
            val preferences = context.getSharedPreferences("firebase_messaging_stand_in", Context.MODE_PRIVATE)
            val token = preferences.getString("token", null)
                ?: UUID.randomUUID().toString().also { preferences.edit().putString("token", it).apply() }
            // The task is already complete and the token never changes here, whereas the real
            // token comes from registration with the servers and can be refreshed.
            return Tasks.forResult(token)
        }

    companion object {
        // Like the real one, this needs the default FirebaseApp to be initialised.
        @JvmStatic
        fun getInstance(): FirebaseMessaging = FirebaseMessaging(FirebaseApp.getInstance().applicationContext)
    }
}
