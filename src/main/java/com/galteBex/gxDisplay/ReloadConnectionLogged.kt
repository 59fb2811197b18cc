/*
 * Works like a plain connection reload, but first writes a debug log entry.
 */
package com.galteBex.gxDisplay

import android.util.Log

internal class ReloadConnectionLogged(private val activity: MainActivity) : () -> Unit {
    override fun invoke() {
        Log.d(activity.TAG, "Reload")
        activity.connectionManager.reloadCurrent()
    }
}
