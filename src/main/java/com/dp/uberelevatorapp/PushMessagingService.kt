/*
 * Turns incoming push messages into notifications for the signed-in user, and forwards refreshed
 * push tokens for upload. A message is dropped when no session is stored or when
 * PushUpdate.forUser gives nothing for this user id and role. Tapping a notification reopens
 * MainActivity with the user and ticket as extras. A new token is written to the "push"
 * preferences first, and PushTokenWorker then reads it from there and sends it.
 */
package com.dp.uberelevatorapp

import android.app.PendingIntent
import android.content.Intent
import androidx.core.app.NotificationChannelCompat
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.dp.uberelevatorapp.data.PushTokenWorker
import com.dp.uberelevatorapp.data.SecureSession
import com.dp.uberelevatorapp.domain.PushUpdate
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

class PushMessagingService : FirebaseMessagingService() {
    override fun onMessageReceived(message: RemoteMessage) {
        // A device with no stored user posts nothing, so a message cannot surface for a signed-out
        // account.
        val session = SecureSession(this).user() ?: return
        val update = PushUpdate.forUser(message.data, session.userId, session.role) ?: return
        val manager = NotificationManagerCompat.from(this)
        // Channels exist only on O+; the compat call does nothing below that.
        manager.createNotificationChannel(
            NotificationChannelCompat.Builder("updates", NotificationManagerCompat.IMPORTANCE_DEFAULT).setName("Updates").build()
        )
        // MainActivity reads these extras to open the ticket, or the inbox for -1.
        val open = Intent(this, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
            .putExtra("push_user_id", session.userId).putExtra("push_ticket_id", update.ticketId ?: -1L)
        // The update id's hash is both the request code and the notification id. A repeat of the
        // same update therefore replaces its notification and its intent extras, while different
        // updates stay separate.
        val tap = PendingIntent.getActivity(this, update.id.hashCode(), open, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        manager.notify(update.id.hashCode(), NotificationCompat.Builder(this, "updates")
            .setSmallIcon(applicationInfo.icon).setContentTitle(update.title).setContentText(update.body)
            .setContentIntent(tap).setAutoCancel(true).build())
    }

    override fun onNewToken(token: String) {
        // The token must be saved before the worker is enqueued, because the worker reads it only
        // from these preferences and takes no input data.
        getSharedPreferences("push", MODE_PRIVATE).edit().putString("token", token).apply()
        PushTokenWorker.enqueue(this)
    }
}
