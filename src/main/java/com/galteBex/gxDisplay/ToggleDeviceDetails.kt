/*
 * Flips the device-details visibility flag; each call reverses the current value, so two calls
 * restore it.
 */
package com.galteBex.gxDisplay

import androidx.compose.runtime.MutableState

internal class ToggleDeviceDetails(
    private val showDeviceDetails: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        showDeviceDetails.value = !showDeviceDetails.value
    }
}
