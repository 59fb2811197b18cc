package com.galteBex.gxDisplay

import androidx.activity.ComponentActivity
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.livedata.observeAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import kotlinx.coroutines.launch

class MainActivity : ComponentActivity() {

    private lateinit var deviceRegistry: DeviceRegistry

    private lateinit var vrmStore: VrmStore

    @Composable
    fun InstallationSwitcherHost(onClose: () -> Unit) {
        val prefs = remember { InstallationPreferences(this) }
        val devices by mDnsAsyncModel.devices.observeAsState(emptyList())
        var ssdpDevices by remember { mutableStateOf<List<SsdpDevice>>(emptyList()) }
        // Starts from the cached installations so VRM rows show before the network lookup
        // finishes.
        var vrmInstallations by remember { mutableStateOf(vrmStore.cachedInstallations()) }
        var searching by remember { mutableStateOf(true) }
        var showManual by remember { mutableStateOf(false) }
        var favourites by remember { mutableStateOf(prefs.favourites()) }
        var recents by remember { mutableStateOf(prefs.recents()) }
        val coroutineScope = rememberCoroutineScope()
        // Runs once when the switcher enters composition. The steps run in order, so searching
        // stays true until the SSDP and VRM lookups have both returned.
        LaunchedEffect(Unit) {
            mDnsAsyncModel.discoverVictronDevices()
            searching = true
            ssdpDevices = SsdpDiscovery.discover()
            val auth = vrmStore.auth()
            // The VRM list is fetched only with auth and a non-empty user ID. Otherwise the cached
            // list is replaced with an empty one.
            vrmInstallations = if (auth != null && vrmStore.idUser.isNotEmpty()) {
                VrmPairing.listInstallations(vrmStore, auth)
            } else {
                emptyList()
            }
            searching = false
        }
        // Rebuilt on every recomposition from the three sources, with deviceRegistry supplying
        // per-device lookups.
        val rows = mergeDevices(
            devices,
            ssdpDevices,
            vrmInstallations,
            deviceRegistry::get,
        )
        val pairedPortalId = vrmStore.portalId
        // Recomputed only when the paired portal ID or the mDNS device list changes. It is empty
        // when unpaired. For example, portal ID "ABC123" becomes "portal:abc123".
        val activePortalId = remember(pairedPortalId, devices) {
            if (vrmStore.portalId.isNotEmpty()) {
                "portal:${vrmStore.portalId.lowercase()}"
            } else {
                ""
            }
        }
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(Color.Black.copy(alpha = 0.4f))
                // Tapping the dimmed area outside the panel closes the switcher.
                .pointerInput(Unit) { detectTapGestures { onClose() } },
            contentAlignment = Alignment.CenterEnd,
        ) {
            // Swallow taps that land on the panel so they never reach the dismiss handler above.
            Box(modifier = Modifier.pointerInput(Unit) { detectTapGestures { } }, contentAlignment = Alignment.TopStart) {
                InstallationSwitcherPanel(
                    rows = rows,
                    favourites = favourites,
                    recents = recents,
                    showManual = showManual,
                    isSearching = searching,
                    activePortalId = activePortalId,
                    onSelect = { row ->
                        coroutineScope.launch {
                            // The row is recorded as recent before opening. The switcher closes
                            // only after openInstallation returns.
                            showManual = false
                            prefs.addRecent(row)
                            openInstallation(row)
                            onClose()
                        }
                    },
                    onUpdate = { row ->
                        prefs.toggleFavourite(row)
                        favourites = prefs.favourites()
                        recents = prefs.recents()
                    },
                    onDismiss = onClose,
                )
            }
        }
    }

}
