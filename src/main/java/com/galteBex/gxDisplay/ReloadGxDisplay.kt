/*
 * Clears the activity's web view error flag, then reloads the Gecko session, logging first.
 */
package com.galteBex.gxDisplay

import android.util.Log

internal class ReloadGxDisplay(private val activity: MainActivity) : () -> Unit {
    override fun invoke() {
        Log.d(activity.TAG, "Reload GxDisplay")
        activity.webViewError.value = false
        activity.reloadGeckoSession()
    }
}
