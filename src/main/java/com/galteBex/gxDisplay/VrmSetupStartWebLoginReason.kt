/*
 * Handles a failed web login by closing the login session, showing the reason as the error and
 * returning to START.
 */
package com.galteBex.gxDisplay

import androidx.compose.runtime.MutableState

private class VrmSetupStartWebLoginReason(
    private val activity: VrmSetupActivity,
    private val error: MutableState<String>,
    private val step: MutableState<VrmSetupActivity.Step>,
) : (String) -> Unit {
    override fun invoke(reason: String) {
        activity.closeLoginSession()
        error.value = reason
        step.value = VrmSetupActivity.Step.START
    }
}
