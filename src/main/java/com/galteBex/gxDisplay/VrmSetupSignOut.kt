/*
 * Signs out of VRM by revoking the access token where possible, then clearing the stored account
 * and resetting the setup screen's state to the START step.
 */
package com.galteBex.gxDisplay

import android.util.Log
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@Suppress("kotlin:S1172")
internal suspend fun signOut(
    auth: VrmAuth.AccessToken?,
    idUser: String,
    idAccessToken: String,
    activity: VrmSetupActivity,
    store: VrmStore,
    fallbackEnabled: MutableState<Boolean>,
    siteName: MutableState<String>,
    portalId: MutableState<String>,
    machineSerial: MutableState<String>,
    installations: MutableState<List<VrmInstallation>>,
    message: MutableState<String>,
    busy: MutableState<Boolean>,
    step: MutableState<VrmSetupActivity.Step>
) {
    // Revocation is skipped when there is no token or either id is empty, and a failed call is
    // only logged, so local sign-out always goes ahead.
    if (auth != null && idUser.isNotEmpty() && idAccessToken.isNotEmpty()) {
        try {
            withContext(Dispatchers.IO) { VrmApi.deleteAccessToken(auth, idUser, idAccessToken) }
        } catch (e: java.lang.Exception) {
            Log.w(activity.TAG, "could not revoke the access token in VRM: ${e.message}")
        }
    }
    store.clear()
    fallbackEnabled.value = false
    siteName.value = ""
    portalId.value = ""
    // This is read after clear(), so the field shows whatever serial the store reports once the
    // account is gone.
    machineSerial.value = store.machineSerial()
    installations.value = emptyList()
    message.value = "VRM account removed"
    busy.value = false
    step.value = VrmSetupActivity.Step.START
}
