/*
 * Returns the wizard to its first step: it closes any login session, clears the status message,
 * then sets the step to START.
 */
package com.galteBex.gxDisplay

import androidx.compose.runtime.MutableState
import com.galteBex.gxDisplay.VrmSetupActivity.Step

internal class ResetLoginAction(
    private val activity: VrmSetupActivity,
    private val messageState: MutableState<String>,
    private val stepState: MutableState<Step>,
) : () -> Unit {
    override fun invoke() {
        activity.closeLoginSession()
        messageState.value = ""
        stepState.value = Step.START
    }
}
