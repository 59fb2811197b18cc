/*
 * Callback that writes a debug log entry, then asks the activity to restart.
 */
package com.galteBex.gxDisplay

import android.util.Log

internal class RestartAppAction(private val activity: MainActivity) : () -> Unit {
    override fun invoke() {
        Log.d(activity.TAG, "RESTART APP")
        activity.restartApp()
    }
}
