/*
 * Handles the daily update alarm broadcast: each time it fires, it pings the release or beta short
 * link chosen by the betaFeed preference, then, only when auto update is enabled, starts an update
 * check and schedules the next alarm. The ping runs on its own thread and holds the broadcast open
 * through goAsync until the request ends, so it does not delay the update scheduling.
 */
package com.galteBex.gxDisplay

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build
import android.util.Log
import java.net.HttpURLConnection
import java.net.URL

class UpdateCheckReceiver : BroadcastReceiver() {

    private val releasePing = "https://shortlink.example/release"
    private val betaPing = "https://shortlink.example/beta"

    override fun onReceive(context: Context, intent: Intent) {
        pingShortLink(context)
        if (AutoUpdate.isEnabled(context)) {
            Log.d("UpdateWorker UpdateCheckReceiver DAILY", "UpdateWorker scheduled via WorkManager.")
            GlobalListenerRegistry.checkForUpdatesManually(context)
            // The alarm fires once: set the next day's.
            GlobalListenerRegistry.scheduleDailyUpdateCheck(context)
        } else {
            Log.d("UpdateWorker UpdateCheckReceiver DAILY", "Auto update disabled.")
        }
    }

    // Fire and forget: requests the release or beta short link in the background and logs the status code.
    private fun pingShortLink(context: Context) {
        val beta = context.getSharedPreferences("DeviceOwnerPrefs", Context.MODE_PRIVATE)
            .getBoolean("betaFeed", false)
        val url = FixedHosts.url(if (beta) betaPing else releasePing)
        // The pending result must be finished exactly once; the finally below does so even when
        // the request throws.
        val result = goAsync()
        Thread {
            try {
                val conn = (URL(url).openConnection() as HttpURLConnection).apply {
                    instanceFollowRedirects = false     // only the status code matters
                    connectTimeout = 5000
                    readTimeout = 5000
                    setRequestProperty("User-Agent",
                        "gxDisplay/v2.0beta1 (${Build.SUPPORTED_ABIS[0]}, sdk${Build.VERSION.SDK_INT})")
                }
                // Reading responseCode is what opens the connection and sends the request.
                Log.d("UpdateWorker", "Short link answered ${conn.responseCode}")
                conn.disconnect()
            } catch (e: Exception) {
                Log.d("UpdateWorker", "Short link ping failed", e)
            } finally {
                result.finish()
            }
        }.start()
    }
}
