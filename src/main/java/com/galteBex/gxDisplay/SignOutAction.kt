/*
 * Adapts signOut into a no-argument callback the UI can call, holding the store, coroutine scope,
 * activity and every wizard state holder that signOut takes.
 */
package com.galteBex.gxDisplay

import androidx.compose.runtime.MutableState
import com.galteBex.gxDisplay.VrmSetupActivity.Step

/**
 * The argument order differs from the other actions and must match signOut. Swapping two
 * states of the same type would still compile.
 */
internal class SignOutAction(
    private val store: VrmStore,
    private val scope: kotlinx.coroutines.CoroutineScope,
    private val busyState: MutableState<Boolean>,
    private val errorState: MutableState<String>,
    private val messageState: MutableState<String>,
    private val activity: VrmSetupActivity,
    private val fallbackEnabledState: MutableState<Boolean>,
    private val siteNameState: MutableState<String>,
    private val portalIdState: MutableState<String>,
    private val machineSerialState: MutableState<String>,
    private val installationsState: MutableState<List<VrmInstallation>>,
    private val stepState: MutableState<Step>,
) : () -> Unit {
    override fun invoke() {
        // The holders themselves are forwarded, not their values, so whatever signOut writes to
        // them is visible to all other code sharing the same MutableState objects.
        signOut(
            store,
            scope,
            busyState,
            errorState,
            messageState,
            activity,
            fallbackEnabledState,
            siteNameState,
            portalIdState,
            machineSerialState,
            installationsState,
            stepState,
        )
    }
}
