/*
 * Bundles the setup screen's state holders into a function object, so a web login result (a
 * VrmLogin.Callback) can be passed to adoptLogin together with all of them.
 */
package com.galteBex.gxDisplay

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

/**
 * Implements (VrmLogin.Callback) -> Unit, so an instance can stand in for a callback lambda; it
 * holds only the references it was given.
 */
private class VrmSetupStartWebLoginCallback(
    private val activity: VrmSetupActivity,
    private val scope: CoroutineScope,
    private val busy: MutableState<Boolean>,
    private val error: MutableState<String>,
    private val message: MutableState<String>,
    private val store: VrmStore,
    private val step: MutableState<VrmSetupActivity.Step>,
    private val portalId: MutableState<String>,
    private val machineSerial: MutableState<String>,
    private val installations: MutableState<List<VrmInstallation>>,
    private val siteName: MutableState<String>,
    private val fallbackEnabled: MutableState<Boolean>,
) : (VrmLogin.Callback) -> Unit {
    override fun invoke(callback: VrmLogin.Callback) {
        adoptLogin(
            activity,
            scope,
            busy,
            error,
            message,
            store,
            step,
            portalId,
            machineSerial,
            installations,
            siteName,
            fallbackEnabled,
            callback
        )
    }
}
