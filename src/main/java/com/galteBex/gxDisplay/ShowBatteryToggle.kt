/*
 * Applies the show-battery switch, first to the Compose state and then through the activity's
 * preference setter.
 */
package com.galteBex.gxDisplay

import androidx.compose.runtime.MutableState

class ShowBatteryToggle(
    private val activity: MainActivity,
    private val showBattery: MutableState<Boolean>,
) : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) {
        // The state is updated first so the UI can recompose right away.
        showBattery.value = enabled
        activity.setShowBatteryPreference(activity, enabled)
    }
}
