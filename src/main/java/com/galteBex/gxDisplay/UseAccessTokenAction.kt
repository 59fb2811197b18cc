/*
 * Turns useAccessToken into a no-argument callback by holding the coroutine scope, store and each
 * state holder it needs, including the token field's state.
 */
package com.galteBex.gxDisplay

import androidx.compose.runtime.MutableState
import com.galteBex.gxDisplay.VrmSetupActivity.Step

/**
 * accessTokenState is read only when invoked, so useAccessToken gets the latest trimmed
 * input rather than the value at construction.
 */
internal class UseAccessTokenAction(
    private val scope: kotlinx.coroutines.CoroutineScope,
    private val accessTokenState: MutableState<String>,
    private val busyState: MutableState<Boolean>,
    private val errorState: MutableState<String>,
    private val messageState: MutableState<String>,
    private val store: VrmStore,
    private val stepState: MutableState<Step>,
    private val portalIdState: MutableState<String>,
    private val machineSerialState: MutableState<String>,
    private val installationsState: MutableState<List<VrmInstallation>>,
    private val siteNameState: MutableState<String>,
    private val fallbackEnabledState: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        // Forwards the shared holders unchanged, so useAccessToken can update the busy, error,
        // message, step and installation state that the rest of the wizard reads.
        useAccessToken(
            scope,
            accessTokenState,
            busyState,
            errorState,
            messageState,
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
