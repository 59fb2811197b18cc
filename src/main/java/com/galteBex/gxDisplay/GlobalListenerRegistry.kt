/*
 * Connects the update code to the UI and schedules update checks. Callers register callbacks in
 * five typed lists, and the update flow later calls the matching notify method, which runs each
 * registered callback at once on the caller's thread, in the order they were added. The same
 * object also decides when checks run. scheduleDailyUpdateCheck sets a wake-up alarm that
 * broadcasts to UpdateCheckReceiver, and cancelDailyUpdateCheck rebuilds an identical
 * PendingIntent to tear that alarm down. checkForUpdatesManually queues UpdateWorker through
 * WorkManager under a fixed unique name.
 */
package com.galteBex.gxDisplay

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.util.Log
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import java.util.Calendar

object GlobalListenerRegistry {

    /**
     * Every list here is a plain MutableList that only ever grows, so a callback added twice runs
     * twice on each notification.
     */
    private val updateListeners: MutableList<(UpdateWorker.UpdateInfo) -> Unit> =
        mutableListOf()
    private val installationListeners = mutableListOf<(Boolean, String?) -> Unit>()
    private val downloadListeners = mutableListOf<(Boolean, String?) -> Unit>()
    private val noUpdateListeners = mutableListOf<() -> Unit>()
    private val progressListeners = mutableListOf<(Int) -> Unit>()

    // Where UI elements listen for and react to events
    fun addNoUpdateListener(listener: () -> Unit) {
        noUpdateListeners.add(listener)
    }

    fun addUpdateListener(listener: (UpdateWorker.UpdateInfo) -> Unit) {
        updateListeners.add(listener)
    }

    fun addInstallationListener(listener: (Boolean, String?) -> Unit) {
        installationListeners.add(listener)
    }

    fun addDownloadListener(listener: (Boolean, String?) -> Unit) {
        downloadListeners.add(listener)
    }

    fun addDownloadProgressListener(listener: (Int) -> Unit) {
        progressListeners.add(listener)
    }

    // Where the app notifies elements that a change happened
    fun notifyUpdateListeners(updateInfo: UpdateWorker.UpdateInfo) {
        // Runs synchronously, so a slow callback delays both the others and the code that sent the
        // notification.
        updateListeners.forEach { it(updateInfo) }
    }

    fun notifyNoUpdates() {
        noUpdateListeners.forEach { it() }
    }

    fun notifyInstallationListeners(success: Boolean, message: String?) {
        installationListeners.forEach { it(success, message) }
    }

    fun notifyDownloadListeners(success: Boolean, message: String?) {
        downloadListeners.forEach { it(success, message) }
    }

    fun notifyDownloadProgress(percent: Int) {
        progressListeners.forEach { it(percent) }
    }

    fun scheduleDailyUpdateCheck(context: Context) {
        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        val alarmIntent = Intent(context, UpdateCheckReceiver::class.java)
        // The request code and the Intent must match those in cancelDailyUpdateCheck so that both
        // calls resolve to the same PendingIntent; FLAG_UPDATE_CURRENT reuses an existing one
        // instead of creating a second.
        val pendingIntent = PendingIntent.getBroadcast(
            context,
            5555, // Unique request code
            alarmIntent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )

        // Cancel any existing alarm first
        alarmManager.cancel(pendingIntent)

        // Schedule a one-shot alarm at a random time between 02:00 and 04:59
        val calendar = Calendar.getInstance().apply {
            // The alarm starts from today's date, and only the hour, minute and second are
            // replaced.
            timeInMillis = System.currentTimeMillis()
            val hour = (2..4).random()
            val minute = (0..59).random()
            set(Calendar.HOUR_OF_DAY, hour)
            set(Calendar.MINUTE, minute)
            set(Calendar.SECOND, 0)

            // If the time has already passed for today, set it for tomorrow
            if (Calendar.getInstance().after(this)) {
                // Example: at 03:40 a pick of 02:15 has already passed, so the alarm moves to
                // 02:15 tomorrow, while a pick of 04:10 stays today.
                add(Calendar.DAY_OF_MONTH, 1)
            }
        }

        // The alarm fires once, even in idle mode, though the system may delay it; arming the next
        // check takes another call to this method.
        alarmManager.setAndAllowWhileIdle(
            AlarmManager.RTC_WAKEUP,
            calendar.timeInMillis,
            pendingIntent
        )

        Log.d(
            "UpdateWorker",
            "Daily update check scheduled at ${calendar.get(Calendar.HOUR_OF_DAY)}:${calendar.get(Calendar.MINUTE)}"
        )
    }

    /**
     * Rebuilds the same PendingIntent as scheduling does, then cancels both the alarm and the
     * PendingIntent itself; any error is only logged.
     */
    fun cancelDailyUpdateCheck(context: Context) {
        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        val alarmIntent = Intent(context, UpdateCheckReceiver::class.java)
        val pendingIntent = PendingIntent.getBroadcast(
            context,
            5555, // Same request code used in scheduling
            alarmIntent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )

        try {
            alarmManager.cancel(pendingIntent)
            pendingIntent.cancel() // Also cancel the PendingIntent
            Log.d("UpdateWorker", "Daily update check alarm cancelled")
        } catch (e: Exception) {
            Log.e("UpdateWorker", "Error cancelling alarm", e)
        }
    }

    fun checkForUpdatesManually(context: Context) {
        val workRequest = OneTimeWorkRequest.Builder(UpdateWorker::class.java).build()
        // With ExistingWorkPolicy.KEEP, a request made while work named update_worker is still
        // pending or running is dropped, so repeated calls start at most one check at a time.
        WorkManager.getInstance(context)
            .enqueueUniqueWork("update_worker", ExistingWorkPolicy.KEEP, workRequest)

        Log.d("UpdateWorker GlobalListenerRegistry", "Manual update check initiated.")
    }
}
