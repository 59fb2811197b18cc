/*
 * Handles the status broadcasts that PackageInstaller sends for an install session. A status of
 * pending user action launches the system confirmation screen and returns without cleanup, so the
 * downloaded apk is kept while the install carries on. A final status, success or failure, is
 * passed to the installation listeners in GlobalListenerRegistry, and then UpdateWorker clears the
 * pending update and deletes the apk.
 */
package com.galteBex.gxDisplay

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.util.Log

class InstallResultReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // Broadcasts with no status extra are ignored, so no listener is told anything and no file
        // is touched.
        if (!intent.hasExtra(PackageInstaller.EXTRA_STATUS)) {
            Log.d("UpdateWorker", "InstallResultReceiver called without a status, ignoring")
            return
        }

        // If the status were unreadable, the default of STATUS_FAILURE would send it down the
        // failure branch.
        val status = intent.getIntExtra(
            PackageInstaller.EXTRA_STATUS,
            PackageInstaller.STATUS_FAILURE
        )
        val message = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE)

        // STATUS_PENDING_USER_ACTION carries the confirmation screen, which is started
        // from here.
        if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
            // Uses the untyped, deprecated form of getParcelableExtra, which works on every API
            // level.
            val confirm = @Suppress("DEPRECATION")
            intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)
            if (confirm == null) {
                Log.e("UpdateWorker", "install needs confirming but carried no intent")
                GlobalListenerRegistry.notifyInstallationListeners(false, "needs confirmation")
                return
            }
            try {
                // FLAG_ACTIVITY_NEW_TASK is needed because a receiver's Context is not an
                // Activity.
                context.startActivity(confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                Log.d("UpdateWorker", "install is waiting for the user to confirm")
            } catch (e: Exception) {
                Log.e("UpdateWorker", "could not ask for confirmation: ${e.message}", e)
                GlobalListenerRegistry.notifyInstallationListeners(false, e.message)
            }
            // Returns before the cleanup below.
            return
        }

        if (status == PackageInstaller.STATUS_SUCCESS) {
            Log.d("UpdateWorker", "InstallResultReceiver App installed successfully")
            GlobalListenerRegistry.notifyInstallationListeners(true, null)
        } else {
            Log.e(
                "UpdateWorker",
                "InstallResultReceiver error installing app, status $status: $message"
            )
            // Every status other than success counts as a failure here, including user
            // cancellation, and the installer's message is passed on as-is, possibly null.
            GlobalListenerRegistry.notifyInstallationListeners(false, message)
        }

        // The apk is no longer needed, whichever way it went.
        UpdateWorker.clearPendingUpdate(context)
        UpdateWorker.deleteDownloadedApk(context)
    }
}
