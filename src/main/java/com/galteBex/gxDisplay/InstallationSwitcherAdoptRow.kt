/*
 * Adopts a tapped discovered device in a coroutine by resolving its serial, IP address and portal
 * id. It then remembers the row, applies the choice to the activity and closes the switcher.
 */
package com.galteBex.gxDisplay

import android.util.Log
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class InstallationSwitcherAdoptRow(
    private val scope: CoroutineScope,
    private val busy: MutableState<Boolean>,
    private val activity: MainActivity,
    private val preferences: InstallationPreferences,
    private val onClose: () -> Unit,
) : (DiscoveredDevice) -> Unit {
    override fun invoke(row: DiscoveredDevice) {
        // busy stays true until the coroutine finishes, whether it succeeds or fails.
        busy.value = true
        scope.launch {
            try {
                val (serial, ipAddress, portalId) =
                    adoptInstallationChoice(activity.vrmStore, activity.deviceRegistry, row)
                preferences.remember(row)
                activity.applyInstallationChoice(serial, ipAddress, portalId)
                onClose()
            } catch (e: Exception) {
                // Any failure is only logged, so the switcher stays open.
                Log.d(activity.TAG, "switcher could not adopt: ${e.message}")
            } finally {
                busy.value = false
            }
        }
    }
}
