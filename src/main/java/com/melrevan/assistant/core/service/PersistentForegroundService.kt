/*
 * Unbound service that keeps the process in the foreground with a minimal-importance ongoing
 * notification and initialises the shared Announcer when created. START_STICKY asks the system to
 * recreate the service after it is killed, and each recreation repeats the channel and foreground
 * setup in onCreate.
 */
package com.melrevan.assistant.core.service

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.os.IBinder
import androidx.core.app.NotificationCompat
import com.melrevan.assistant.R
import com.melrevan.assistant.core.tts.Announcer

class PersistentForegroundService : Service() {

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        Announcer.get(applicationContext)
        // When the service is started with startForegroundService, the system requires this call
        // shortly after start; ID 1001 identifies the notification.
        startForeground(NOTIFICATION_ID, buildNotification())
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        return START_STICKY
    }

    private fun buildNotification(): Notification {
        val channelId = "assistant_background"
        val manager = getSystemService(NotificationManager::class.java)
        val channel = NotificationChannel(
            channelId,
            getString(R.string.background_service_channel_name),
            NotificationManager.IMPORTANCE_MIN
        )
        // Creating the same channel ID on every onCreate does not add a duplicate channel; a null
        // manager skips creation.
        manager?.createNotificationChannel(channel)

        return NotificationCompat.Builder(this, channelId)
            .setContentTitle(getString(R.string.background_service_notification_title))
            .setSmallIcon(R.drawable.ic_launcher_foreground)
            .setOngoing(true)
            .setPriority(NotificationCompat.PRIORITY_MIN)
            .build()
    }

    private companion object {
        const val NOTIFICATION_ID = 1001
    }
}
