package com.galteBex.gxDisplay

import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.BatteryManager
import androidx.activity.ComponentActivity
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import com.galteBex.gxDisplay.ui.theme.VictronAlertDialog
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class MainActivity : ComponentActivity() {

    // Invokes onClick only after the touch has been held long enough
    @Composable
    fun DelayButton(onClick: () -> Unit, modifier: Modifier = Modifier) {
        val coroutineScope = rememberCoroutineScope() // Stores the scope for handling async actions
        var delayJob by remember { mutableStateOf<Job?>(null) } // Holds the running timer

        Box(
            modifier = modifier
                .pointerInput(Unit) { // Listens for touch events
                    // Runs once per press, so every new touch starts its own 4 second timer from
                    // zero.
                    awaitEachGesture {
                        awaitFirstDown()
                        val startTime = System.currentTimeMillis() // Record time when touch starts
                        val timeoutMillis = 4000 // 4 seconds before action triggers
                        var lastPoll = startTime

                        // Start timer coroutine
                        delayJob = coroutineScope.launch {
                            while (true) {
                                delay(16) // Runs approximately 60 times per second (16ms per frame)
                                lastPoll = System.currentTimeMillis()

                                // If time exceeds timeout, trigger action and exit
                                if (lastPoll - startTime > timeoutMillis) {
                                    onClick() // Calls the provided action
                                    break
                                }
                            }
                        }

                        // Wait for touch release or interruption
                        waitForUpOrCancellation()
                        // If the timer has already fired, cancelling is a no-op. Dragging off or a
                        // cancelled gesture also stops the timer.
                        delayJob?.cancel() // Cancels timer if released early
                        delayJob = null
                    }
                },
            contentAlignment = Alignment.Center
        ) {
        }
    }

    /**
     * Holds no state of its own. The caller sets the flags for the two-step confirmation, and if
     * both are true both dialogs are composed.
     */
    @Composable
    fun FactoryResetDialogs(
        showFirstDialog: Boolean,
        showSecondDialog: Boolean,
        onDismissFirstDialog: () -> Unit,
        onConfirmFirstDialog: () -> Unit,
        onDismissSecondDialog: () -> Unit,
        onConfirmSecondDialog: () -> Unit
    ) {
        if (showFirstDialog) {
            VictronAlertDialog(
                title = "Factory reset",
                message = "Are you sure you want to restore the device to factory settings?",
                confirmText = "YES",
                onConfirm = onConfirmFirstDialog,
                onDismiss = onDismissFirstDialog,
                dismissText = "NO",
                destructiveConfirmColor = true
            )
        }
        if (showSecondDialog) {
            VictronAlertDialog(
                title = "Confirmation",
                message = "Are you really sure you want to proceed with the factory reset?",
                confirmText = "YES, I AM SURE",
                onConfirm = onConfirmSecondDialog,
                onDismiss = onDismissSecondDialog,
                dismissText = "NO",
                destructiveConfirmColor = true
            )
        }
    }

    // Function to set battery preference
    fun setShowBatteryPreference(context: Context, showBattery: Boolean) {
        // The file and key names must match getShowBatteryPreference.
        val sharedPreferences = context.getSharedPreferences("DeviceOwnerPrefs", MODE_PRIVATE)
        val editor = sharedPreferences.edit()
        editor.putBoolean("showBattery", showBattery)
        // apply() writes to disk in the background, but later reads in this process see the new
        // value at once.
        editor.apply()
    }

    // Function to check battery preference
    fun getShowBatteryPreference(context: Context): Boolean {
        val sharedPreferences = context.getSharedPreferences("DeviceOwnerPrefs", MODE_PRIVATE)
        // Returns false when the preference has never been set.
        return sharedPreferences.getBoolean("showBattery", false)
    }

    // Returns the battery charge in percent, or -1 if it is unknown
    fun getBatteryLevel(context: Context): Int {
        // Passing a null receiver registers nothing and just returns the last sticky battery
        // broadcast, or null if there is none.
        val batteryStatus: Intent? = context.registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
        val level = batteryStatus?.getIntExtra(BatteryManager.EXTRA_LEVEL, -1) ?: -1
        val scale = batteryStatus?.getIntExtra(BatteryManager.EXTRA_SCALE, -1) ?: -1
        // Scales the raw level to percent with integer division, e.g. level 45 on scale 50 gives
        // 90. The scale > 0 check rules out division by zero.
        return if (level >= 0 && scale > 0) (level * 100 / scale) else -1
    }
}
