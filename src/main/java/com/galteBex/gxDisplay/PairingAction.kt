/*
 * Wraps pairing as a no-argument callback: it marks the screen busy, runs adoptInstallation in the
 * given scope, then moves to the summary step or shows the error.
 */
package com.galteBex.gxDisplay

import androidx.compose.runtime.MutableState
import com.galteBex.gxDisplay.VrmSetupActivity.Step
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Pairs this device with the given installation, reporting progress and errors through the screen state.
 */
internal class PairingAction(
    private val store: VrmStore,
    private val installation: VrmInstallation,
    private val scope: CoroutineScope,
    private val busy: MutableState<Boolean>,
    private val message: MutableState<String>,
    private val siteName: MutableState<String>,
    private val portalId: MutableState<String>,
    private val machineSerial: MutableState<String>,
    private val fallbackEnabled: MutableState<Boolean>,
    private val step: MutableState<Step>,
    private val error: MutableState<String>,
) : () -> Unit {
    override fun invoke() = pairInstallation()

    private fun pairInstallation() {
        // Without stored auth the call does nothing: busy, message and error stay untouched and no
        // coroutine starts.
        val token = store.auth() ?: return
        busy.value = true
        message.value = "Pairing with ${installation.name}..."
        // Busy and message are set before the launch, so the screen reflects progress at once.
        scope.launch {
            try {
                adoptInstallation(store, siteName, portalId, machineSerial, fallbackEnabled, token, installation)
                message.value = "Paired with ${installation.name}"
                step.value = Step.SUMMARY
            } catch (e: Exception) {
                // A failure clears the progress message and uses a fixed text when the exception
                // carries none.
                error.value = e.message ?: "Could not pair"
                message.value = ""
            } finally {
                // Reset whether pairing succeeded or failed.
                busy.value = false
            }
        }
    }
}
