package com.galteBex.gxDisplay

import androidx.compose.runtime.MutableState
import com.galteBex.gxDisplay.VrmSetupActivity.Step

/**
 * This wraps the state holders so they can be passed as a plain () -> Unit. All work happens in
 * resolveInstallation, which receives the same holders in the same order.
 */
internal class ResolveInstallationAction(
    private val store: VrmStore,
    private val scope: kotlinx.coroutines.CoroutineScope,
    private val errorState: MutableState<String>,
    private val stepState: MutableState<Step>,
    private val busyState: MutableState<Boolean>,
    private val messageState: MutableState<String>,
    private val portalIdState: MutableState<String>,
    private val machineSerialState: MutableState<String>,
    private val installationsState: MutableState<List<VrmInstallation>>,
    private val siteNameState: MutableState<String>,
    private val fallbackEnabledState: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        resolveInstallation(
            store,
            scope,
            errorState,
            stepState,
            busyState,
            messageState,
            portalIdState,
            machineSerialState,
            installationsState,
            siteNameState,
            fallbackEnabledState,
        )
    }
}
