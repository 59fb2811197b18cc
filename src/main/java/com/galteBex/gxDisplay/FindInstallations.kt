package com.galteBex.gxDisplay

import androidx.compose.runtime.MutableState

// List the account's installations and pick the one matching this device's portal id or machine serial;
// a lone installation is taken when nothing matches.
internal suspend fun findInstallations(
    store: VrmStore,
    token: VrmAuth.AccessToken,
    portalId: MutableState<String>,
    machineSerial: MutableState<String>,
): Pair<List<VrmInstallation>, VrmInstallation?> {
    val installations = VrmPairing.listInstallations(store, token, 0L)
    val match = VrmApi.matchInstallation(
        token, installations, portalId.value.ifEmpty { null }, machineSerial.value.ifEmpty { null },
    ) ?: installations.singleOrNull()
    return installations to match
}
