/*
 * Callback that unlocks touch: if a PIN is set it shows the PIN prompt, otherwise it sets the
 * activity's touch-unlocking flag directly.
 */
package com.galteBex.gxDisplay

import androidx.compose.runtime.MutableState

internal class TouchUnlockAction(
    private val pinManager: PinManager,
    private val activity: MainActivity,
    private val showTouchUnlockPin: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        if (pinManager.isPinSet()) {
            showTouchUnlockPin.value = true
        } else {
            activity.touchUnlocking.value = true
        }
    }
}
