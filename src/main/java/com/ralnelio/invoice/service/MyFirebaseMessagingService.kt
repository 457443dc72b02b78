/*
 * Turns incoming push messages into system notifications and saves each refreshed messaging token
 * to shared preferences. onMessageReceived ignores messages with no notification part; otherwise
 * it caches the NotificationManager, creates the channel and then posts the notification. That
 * order matters because createNotificationChannel and showNotification both reach the manager
 * through safe calls and silently do nothing while it is still null.
 */
package com.ralnelio.invoice.service

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.graphics.Color
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.ralnelio.invoice.R
import com.ralnelio.invoice.global.Constants
import com.ralnelio.invoice.global.MySharedPreferences

class MyFirebaseMessagingService : FirebaseMessagingService() {

    /**
     * Cached system service, null until the first message with a notification part arrives.
     */
    var notificationManager: NotificationManager? = null

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        super.onMessageReceived(remoteMessage)
        remoteMessage.notification?.let {
            if (notificationManager == null) {
                notificationManager =
                    getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            }
            // Runs for every message; the channel has to exist before notify, and its ID is the
            // one the builder uses.
            createNotificationChannel()
            showNotification(remoteMessage, it)
        }
    }

    private fun showNotification(
        remoteMessage: RemoteMessage,
        it: RemoteMessage.Notification
    ) {
        val builder = NotificationCompat.Builder(this, Constants.NOTIFICATION_CHANNEL_ID)
        // setAutoCancel is called twice with the same value, which leaves the result unchanged.
        builder.setAutoCancel(true)
            .setColor(ContextCompat.getColor(this, R.color.colorAccent))
            .setContentTitle(it.title)
            .setContentText(it.body)
            .setTicker(resources.getString(R.string.app_name))
            .setDefaults(Notification.DEFAULT_ALL)
            .setWhen(System.currentTimeMillis())
            .setSmallIcon(R.drawable.ic_assessment_black_24dp)
            .setPriority(Notification.PRIORITY_MAX)
            .setAutoCancel(true)
        // A single fixed ID means each new message replaces the one already shown instead of
        // stacking.
        notificationManager?.notify(Constants.NOTIFICATION_ID, builder.build())
    }

    private fun createNotificationChannel() {
        val notificationChannel = NotificationChannel(
            Constants.NOTIFICATION_CHANNEL_ID,
            Constants.NOTIFICATION_CHANNEL_NAME,
            NotificationManager.IMPORTANCE_HIGH
        )
        notificationChannel.description = Constants.NOTIFICATION_CHANNEL_DESCRIPTION
        notificationChannel.enableLights(true)
        notificationChannel.lightColor = Color.RED
        notificationChannel.setShowBadge(true)
        notificationChannel.enableVibration(true)
        notificationChannel.lockscreenVisibility = Notification.VISIBILITY_PUBLIC
        notificationManager?.createNotificationChannel(notificationChannel)
    }

    /**
     * Stored under Constants.FCM_TOKEN, so each new token overwrites the previous one.
     */
    override fun onNewToken(token: String) {
        MySharedPreferences.putData(this, Constants.FCM_TOKEN, token)
    }

}
