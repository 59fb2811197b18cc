/*
 * Wraps startWebLogin as a no-argument callback, capturing the activity, store, coroutine scope
 * and the wizard's state holders when built.
 */
package com.galteBex.gxDisplay

import androidx.compose.runtime.MutableState
import com.galteBex.gxDisplay.VrmSetupActivity.Step

/**
 * The argument order must match startWebLogin. Several parameters share a type, so swapping
 * two of them would still compile without any error.
 */
internal class StartWebLoginAction(
    private val activity: VrmSetupActivity,
    private val errorState: MutableState<String>,
    private val messageState: MutableState<String>,
    private val scope: kotlinx.coroutines.CoroutineScope,
    private val busyState: MutableState<Boolean>,
    private val store: VrmStore,
    private val stepState: MutableState<Step>,
    private val portalIdState: MutableState<String>,
    private val machineSerialState: MutableState<String>,
    private val installationsState: MutableState<List<VrmInstallation>>,
    private val siteNameState: MutableState<String>,
    private val fallbackEnabledState: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        // No state is read here; the holders are passed as references, so startWebLogin sees their
        // values at the moment of the click rather than at construction, and can write its results
        // back into them.
        startWebLogin(
            activity,
            errorState,
            messageState,
            scope,
            busyState,
            store,
            stepState,
            portalIdState,
            machineSerialState,
            installationsState,
            siteNameState,
            fallbackEnabledState,
        )
    }
}
