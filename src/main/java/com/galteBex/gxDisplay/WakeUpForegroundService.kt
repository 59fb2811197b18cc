/*
 * Keeps the app running as a foreground service by posting an ongoing, low-importance notification
 * the first time it is started. The isServiceStarted flag makes later start commands to a live
 * instance skip posting again, and both onDestroy and a failed start reset it. Every start returns
 * START_STICKY.
 */
package com.galteBex.gxDisplay

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import android.util.Log
import androidx.core.app.NotificationCompat

class WakeUpForegroundService : Service() {

    private val TAG = "WakeUpService"
    private var isServiceStarted = false

    override fun onCreate() {
        super.onCreate()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (!isServiceStarted) {
            isServiceStarted = true
            startForegroundNotification()
        }
        // START_STICKY asks the system to recreate the service after killing it. A recreated start
        // may pass a null intent, which is never read here.
        return START_STICKY
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onDestroy() {
        super.onDestroy()
        isServiceStarted = false
    }

    private fun startForegroundNotification() {
        // Notification channels exist only from API 26, so older versions skip creating one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val manager =
                getSystemService(NOTIFICATION_SERVICE) as NotificationManager
            manager.createNotificationChannel(
                NotificationChannel(
                    "WakeUpForegroundServiceChannel",
                    "Foreground Service Channel",
                    NotificationManager.IMPORTANCE_LOW
                )
            )
        }
        val notification = NotificationCompat.Builder(
            this,
            "WakeUpForegroundServiceChannel"
        )
            .setContentTitle("GX display")
            .setContentText("Showing the GX device")
            .setSmallIcon(android.R.drawable.ic_dialog_info)
            .setOngoing(true)
            .build()
        try {
            // From API 34 the call also names the foreground service type, and earlier versions
            // use the two-argument form.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                startForeground(1, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE)
            } else {
                startForeground(1, notification)
            }
            Log.d(TAG, "foreground service started")
        } catch (e: Exception) {
            Log.e(TAG, "could not start the foreground service", e)
            // Clearing the flag lets a later start command try again.
            isServiceStarted = false
            stopSelf()
        }
    }
}
