package com.galteBex.gxDisplay

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * Registered by MainActivity for SCREEN_OFF, SCREEN_ON and USER_PRESENT.
 */
class ScreenLockReceiver(
    private val onScreenOff: () -> Unit,
    private val onScreenOn: () -> Unit,
) : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        when (intent.action) {
            Intent.ACTION_SCREEN_OFF -> onScreenOff()
            Intent.ACTION_SCREEN_ON, Intent.ACTION_USER_PRESENT -> onScreenOn()
        }
    }
}
