/*
 * Lets the user pick which Victron GX gateway the display follows, and hands the choice back to
 * the caller as the activity result. onCreate applies the stored serial and IP filter and starts
 * mDNS discovery in the view model. The composition then runs SSDP discovery and the VRM
 * installation listing, and records every identity in the device registry. MdnsExplorerScreen
 * watches the mDNS LiveData, merges all three sources with mergeDevices, and draws one DeviceItem
 * per gateway, marking the paired one. Tapping a row runs selectDevice, which may adopt the site
 * on VRM before it sets the serialFilter, ipFilter and portalIdFilter extras and finishes.
 */
package com.galteBex.gxDisplay

import android.app.Activity
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.WindowInsetsController
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.livedata.observeAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.lifecycle.ViewModelProvider
import com.galteBex.gxDisplay.ui.theme.VCTheme
import com.galteBex.gxDisplay.ui.theme.VictronButton
import com.galteBex.gxDisplay.ui.theme.VictronListRow
import com.galteBex.gxDisplay.ui.theme.VictronSecondaryButton
import com.galteBex.gxDisplay.ui.theme.VictronSectionHeader
import com.galteBex.gxDisplay.ui.theme.VictronTextField
import com.galteBex.gxDisplay.ui.theme.victronColors
import com.galteBex.gxDisplay.ui.theme.victronDimens
import kotlinx.coroutines.launch

/** Lists Victron gateways found over mDNS, SSDP and the signed-in VRM account, and returns
 *  the picked device's serial, IP and portal id as the activity result. A typed address can
 *  be returned instead, and a VRM account can be added from here. */
class MdnsExplorer: ComponentActivity() {
    /**
     * The viewModels delegate builds the model lazily on first access, through the
     * application-backed factory, and keeps it for this activity across configuration changes. It
     * is touched first in onCreate.
     */
    internal val mDnsAsyncModel: mDnsAsync by viewModels {
        ViewModelProvider.AndroidViewModelFactory.getInstance(application)
    }

    /** Bumped when the VRM account activity comes back, re-running the SSDP and VRM
     *  discovery so freshly added accounts fill the list. */
    private var vrmReturned by mutableStateOf(0)

    /** Opens the VRM account flow; any return from it, whatever the result, re-runs the
     *  discovery. */
    val startVrmAccount = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { vrmReturned++ }

    /**
     * Hides the status and navigation bars when enabled and shows them when disabled, choosing the
     * flag-based API below Android 11 and WindowInsetsController from Android 11 on. In the shown
     * code it is only called with true, from onResume, onWindowFocusChanged and the visibility
     * listener.
     */
    @Suppress("DEPRECATION")
    private fun setImmersiveMode(enable: Boolean) {
        if (enable) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                // Alternative for SDK < 30 (below Android 11)
                @Suppress("DEPRECATION")
                window.decorView.systemUiVisibility =// Hide the navigation bar and status bar
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                            View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                            View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
                            View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
                            View.SYSTEM_UI_FLAG_FULLSCREEN or
                            View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY

                // Setting the listener replaces any earlier one, so repeated calls leave a single
                // listener. The listener re-hides the bars each time the fullscreen flag is
                // cleared.
                window.decorView.setOnSystemUiVisibilityChangeListener { visibility ->
                    if ((visibility and View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
                        // The system UI has become visible, so hide it again
                        setImmersiveMode(true)
                    }
                }
            } else {// Hide the system bars.
                // insetsController is nullable; when it is null, both this call and the behavior
                // assignment are skipped and the bars stay as they are.
                window.insetsController?.hide(android.view.WindowInsets.Type.systemBars())

                // Enable transient bars by swiping from the edges to show and then auto-hide them
                window.insetsController?.systemBarsBehavior = WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
            }
        }
        else
        {
            // Turning immersive mode off below Android 11 keeps the layout flags but drops the
            // hide flags. The content keeps its full-screen layout while the bars become visible
            // again.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                // Alternative for SDK < 30 (below Android 11)
                @Suppress("DEPRECATION")
                window.decorView.systemUiVisibility =
                // Always show app bars and navigation bar
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                        View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                        View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            }
            else
            {
                window.insetsController?.show(android.view.WindowInsets.Type.systemBars())
            }
        }
    }

    /**
     * Reapplied on every resume, because returning from another activity, such as the VRM account
     * flow, can bring the bars back.
     */
    override fun onResume() {
        super.onResume()
        setImmersiveMode(true) // Enable immersive mode
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus) {
            // Focus is only handled when it is regained; losing focus changes nothing.
            setImmersiveMode(true) // Re-enable when the window regains focus
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        applyAutorotateSetting() // pick up the rotation lock before the first composition
        // A missing key reads as null and is turned into an empty string, so storedSerial and
        // storedIp are never null below.
        val storedPreferences = getSharedPreferences("DeviceOwnerPrefs", MODE_PRIVATE)
        val vrmStore = VrmStore(this)
        // Remembered identities of the gateways seen; the cached installations paint the
        // list before the first network call.
        val registry = DeviceRegistry(this)
        // Filter the scan on the stored Cerbo when both its serial and IP are known.
        val storedSerial = storedPreferences.getString("cerboSERIAL", null) ?: ""
        val storedIp = storedPreferences.getString("cerboIP", null) ?: ""
        // With either value blank, setSerialFilter is not called at all, and the scan starts
        // without any filter from this activity.
        if(!storedIp.isEmpty() && !storedSerial.isEmpty()) {
            mDnsAsyncModel.setSerialFilter(storedSerial, storedIp)
        }
        // mDNS discovery starts here, once per onCreate and before composition; its results reach
        // the screen only through the view model's devices LiveData.
        mDnsAsyncModel.discoverVictronDevices()
        setContent {
            VCTheme {
                // These states live in the composition. vrmInstallations starts from the cache so
                // the VRM rows show before the network answers, and searching starts true so an
                // empty list reads "Searching...".
                var ssdpDevices by remember { mutableStateOf(emptyList<SsdpDevice>()) }
                var vrmInstallations by remember { mutableStateOf(vrmStore.cachedInstallations()) }
                var searching by remember { mutableStateOf(true) }
                var adopting by remember { mutableStateOf(false) }
                var adoptError by remember { mutableStateOf("") }
                val scope = rememberCoroutineScope()

                /** Runs SSDP discovery and, when signed in, lists the VRM installations, one
                 *  after the other; every identity found is remembered in the registry. Runs
                 *  again on each return from the VRM account activity. */
                LaunchedEffect(vrmReturned) {
                    // When vrmReturned changes, Compose cancels any run still in progress and
                    // starts this block again. SSDP finishes before the VRM listing starts, and
                    // searching stays true across both.
                    searching = true
                    ssdpDevices = SsdpDiscovery.discover()
                    ssdpDevices.forEach { ssdp ->
                        registry.remember(ssdp.serial, ssdp.portalId, ssdp.friendlyName, source = IdentitySource.LOCAL)
                    }
                    val auth = vrmStore.auth()
                    // Without auth or with an empty idUser, the cached installations are replaced
                    // by an empty list, so the VRM rows disappear once SSDP is done.
                    vrmInstallations = if (auth != null && vrmStore.idUser.isNotEmpty()) {
                        VrmPairing.listInstallations(vrmStore, auth)
                    } else {
                        emptyList()
                    }
                    vrmInstallations.forEach { vrmInstallation ->
                        registry.remember(portalId = vrmInstallation.identifier, name = vrmInstallation.name, idSite = vrmInstallation.idSite, source = IdentitySource.VRM)
                    }
                    // searching turns false before the serial learning below runs. Rows are only
                    // recomputed when one of the three lists changes, so serials learned into the
                    // registry show up after the next change.
                    searching = false
                    // Learn the gateway serials of the listed VRM installations.
                    auth?.let { VrmPairing.learnGatewaySerials(registry, it, vrmInstallations) }
                }

                /** Adopts a VRM row first when signed in, stores the row's portal id, and
                 *  returns serial, IP and portal id to the caller. */
                val selectDevice: (DiscoveredDevice) -> Unit = { device ->
                    val auth = vrmStore.auth()
                    adopting = true
                    adoptError = ""
                    scope.launch {
                        // Any exception, from adoption or anything after it, skips setResult and
                        // finish. The activity stays open and shows the message instead.
                        try {
                            // auth was read when the row was tapped, not inside the coroutine.
                            // Only rows flagged onVrm are adopted, and only while signed in.
                            if (device.onVrm && auth != null) {
                                VrmPairing.adopt(vrmStore, auth, VrmInstallation(device.idSite, device.siteName, device.portalId), registry)
                            }
                            // An empty portal id leaves the stored one untouched, so picking an
                            // mDNS-only row keeps the earlier portal id.
                            if (device.portalId.isNotEmpty()) {
                                vrmStore.portalId = device.portalId
                            }
                            // A VRM-only row has no address or serial, so it returns empty
                            // ipFilter and serialFilter with only the portal id set.
                            setResult(Activity.RESULT_OK, Intent()
                                .putExtra("serialFilter", device.serial)
                                .putExtra("ipFilter", device.ipAddress)
                                .putExtra("portalIdFilter", device.portalId))
                            finish()
                        } catch (e: Exception) {
                            // The message stays on screen until the next tap clears it in
                            // selectDevice.
                            adoptError = e.message ?: "Could not pair"
                        } finally {
                            // Runs on success too, after finish has been requested, so the spinner
                            // state is always reset.
                            adopting = false
                        }
                    }
                }
                // The Box lets the error text overlay the screen at the bottom-start corner
                // instead of taking a place in the column.
                Box(Modifier.fillMaxSize()) {
                    // pairedPortalId is read from the store at composition time; it is not
                    // observed state.
                    MdnsExplorerScreen(
                        devicesViewModel = mDnsAsyncModel,
                        pairedSerial = storedSerial,
                        pairedIp = storedIp,
                        pairedPortalId = vrmStore.portalId,
                        ssdpDevices = ssdpDevices,
                        vrmInstallations = vrmInstallations,
                        vrmAccount = vrmStore.accountName,
                        searching = searching || adopting,
                        portalIdForSerial = { registry.portalIdFor(it) },
                        onVrmAccount = { startVrmAccount.launch(Intent(this@MdnsExplorer, VrmSetupActivity::class.java)) },
                        onBackPressed = { onBackPressedDispatcher.onBackPressed() },
                        onSelected = selectDevice,
                        // A typed address has no serial or portal id; it returns as the IP
                        // filter only.
                        onAddressEntered = { manualIp ->
                            setResult(Activity.RESULT_OK, Intent()
                                .putExtra("serialFilter", "")
                                .putExtra("ipFilter", manualIp)
                                .putExtra("portalIdFilter", ""))
                            finish()
                        },
                    )
                    if (adoptError.isNotEmpty()) {
                        Text(
                            text = adoptError,
                            color = victronColors.critical,
                            style = MaterialTheme.typography.bodyMedium,
                            modifier = Modifier
                                .align(Alignment.BottomStart)
                                .padding(victronDimens.pageHorizontalMargin),
                        )
                    }
                }
            }
        }
    }
}

/**
 * Draws the picker. Apart from the dialog flag and the typed address, all data comes in as
 * parameters, and every action goes out through the callbacks. The mDNS list is collected here
 * from the view model, so the screen recomposes on each discovery update.
 */
@Composable
fun MdnsExplorerScreen(
    devicesViewModel: mDnsAsync,
    pairedSerial: String,
    pairedIp: String,
    pairedPortalId: String,
    ssdpDevices: List<SsdpDevice>,
    vrmInstallations: List<VrmInstallation>,
    vrmAccount: String,
    searching: Boolean,
    portalIdForSerial: (String) -> String = ::noPortalId,
    onVrmAccount: () -> Unit,
    onBackPressed: () -> Unit,
    onSelected: (DiscoveredDevice) -> Unit,
    onAddressEntered: (String) -> Unit
) {
    // Before the LiveData emits, the list is empty, which together with searching produces the
    // "Searching..." text.
    val devices by devicesViewModel.devices.observeAsState(emptyList())
    var showDialog by remember { mutableStateOf(false) }
    // Cancel and dismiss close the dialog without clearing address, so reopening shows the
    // previous text; only submitting resets it.
    var address by remember { mutableStateOf("") }
    val colors = victronColors

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(colors.pageBackground)
            .padding(horizontal = victronDimens.pageHorizontalMargin, vertical = 24.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = { onBackPressed() }) {
                Icon(
                    Icons.AutoMirrored.Filled.ArrowBack,
                    contentDescription = "Back",
                    tint = colors.buttonIcon
                )
            }

            Text(
                "Installation",
                modifier = Modifier.weight(1f),
                color = colors.fontPrimary,
                style = MaterialTheme.typography.headlineMedium
            )

            // Opens the dialog for entering a GX address by hand.
            VictronSecondaryButton("ADD MANUALLY", onClick = { showDialog = true })
        }

        Spacer(Modifier.height(8.dp))
        Text(
            "Which installation this display shows. It uses the local GX whenever it can reach it, and VRM when it cannot.",
            color = colors.fontSecondary,
            style = MaterialTheme.typography.bodyMedium
        )

        VictronSectionHeader("VRM account")
        // An empty account name switches the row between a sign-in prompt and the account display;
        // either way a tap opens the VRM account flow.
        VictronListRow(
            title = if (vrmAccount.isEmpty()) "Sign in to VRM" else "VRM account",
            subtitle = if (vrmAccount.isEmpty()) "To show installations that are not on this network" else vrmAccount,
            onClick = onVrmAccount
        )

        VictronSectionHeader("Installations")

        // The merge is cached on the three lists only; a new portalIdForSerial lambda alone does
        // not trigger a remerge.
        val rows = remember(devices, ssdpDevices, vrmInstallations) {
            mergeDevices(devices, ssdpDevices, vrmInstallations, portalIdForSerial)
        }

        // The message sits above the LazyColumn, which stays in the layout even when it has no
        // items.
        if (rows.isEmpty()) {
            Text(
                if (searching) "Searching..." else "Nothing found yet.",
                color = colors.fontSecondary,
                style = MaterialTheme.typography.bodyLarge
            )
        }

        LazyColumn(
            modifier = Modifier.fillMaxSize()
        ) {
            items(rows) { row ->
                DeviceItem(row, pairedPortalId, pairedSerial, pairedIp, onSelected)
            }
        }
    }

    if (showDialog) {
        AlertDialog(
            onDismissRequest = { showDialog = false },
            title = {
                Text(
                    "Manual address",
                    color = colors.fontPrimary,
                    style = MaterialTheme.typography.headlineSmall
                )
            },
            text = {
                Column {
                    Text(
                        "Enter the address of the GX device",
                        color = colors.fontSecondary,
                        style = MaterialTheme.typography.bodyLarge
                    )

                    Spacer(modifier = Modifier.height(12.dp))

                    // Done on the keyboard submits the same way the confirm button does, then
                    // closes the dialog and clears the field.
                    VictronTextField(
                        value = address,
                        onValueChange = { address = it },
                        placeholder = "Address",
                        keyboardOptions = KeyboardOptions.Default.copy(
                            keyboardType = KeyboardType.Unspecified,
                            imeAction = ImeAction.Done
                        ),
                        keyboardActions = KeyboardActions(onDone = {
                            onAddressEntered(address)
                            showDialog = false
                            address = ""
                        })
                    )
                }
            },
            confirmButton = {
                VictronButton(
                    text = "ADD GX DEVICE",
                    onClick = {
                        onAddressEntered(address)
                        showDialog = false
                        address = ""
                    },
                    enabled = address.isNotBlank()
                )
            },
            dismissButton = {
                TextButton(onClick = { showDialog = false }) {
                    Text("Cancel", color = colors.button)
                }
            },
            containerColor = colors.backgroundPrimary,
            shape = RoundedCornerShape(victronDimens.listItemRadius)
        )
    }
}

// Merges mDNS, SSDP and VRM results into one list, keyed by portal id, or by
// address when there is none.
fun mergeDevices(
    mdns: List<VictronDevice>,
    ssdp: List<SsdpDevice>,
    vrm: List<VrmInstallation> = emptyList(),
    portalIdForSerial: (String) -> String = ::noPortalId
): List<DiscoveredDevice> {
    // LinkedHashMap keeps insertion order, and sortedByDescending is stable, so within each reach
    // group rows stay in mDNS, then SSDP, then VRM order.
    val merged = LinkedHashMap<String, DiscoveredDevice>()

    // mDNS entries carry the serial; the portal id is derived from it.
    for (service in mdns) {
        // A blank serial skips the lookup; the entry gets an empty portal id and is keyed by its
        // address. Two mDNS entries with the same key keep only the last one.
        val portalId = if (service.serial.isEmpty()) "" else portalIdForSerial(service.serial)
        merged[mergeDevicesKey(portalId, service.ipAddress)] =
            DiscoveredDevice(service.ipAddress, service.serial, portalId)
    }

    for (ssdpDevice in ssdp) {
        // Only an mDNS entry stored under this address without a portal id is taken out here. One
        // that already had a portal id is found by the key lookup below if the portal ids match.
        val fromMdns = merged.remove(mergeDevicesKey("", ssdpDevice.ipAddress))
        val key = mergeDevicesKey(ssdpDevice.portalId, ssdpDevice.ipAddress)
        val existing = merged[key]

        // The SSDP values win for address, portal id and name; the serial falls back in the order
        // given below.
        merged[key] = DiscoveredDevice(
            ipAddress = ssdpDevice.ipAddress,
            // First non-empty serial: from mDNS, then the merged entry, then SSDP.
            serial = (fromMdns?.serial ?: "").ifEmpty {
                existing?.serial ?: ""
            }.ifEmpty { ssdpDevice.serial },
            portalId = ssdpDevice.portalId,
            name = ssdpDevice.displayName(),
            idSite = existing?.idSite ?: "",
            siteName = existing?.siteName ?: ""
        )
    }

    // VRM last: it supplies the site id and name.
    for (installation in vrm) {
        // An empty identifier gives the key "ip:site:<idSite>", for example "ip:site:42". Such a
        // key never matches a network entry, and two installations with the same site id merge
        // into one.
        val key = mergeDevicesKey(
            installation.identifier, "site:${installation.idSite}"
        )
        // Keep the address, serial and name of an entry already found on the network.
        val existing = merged[key]

        // The site id and site name always come from VRM. Address, serial and name survive only
        // from an earlier entry under the same key.
        merged[key] = DiscoveredDevice(
            ipAddress = existing?.ipAddress ?: "",
            serial = existing?.serial ?: "",
            portalId = installation.identifier.ifEmpty { existing?.portalId ?: "" },
            name = existing?.name ?: "",
            idSite = installation.idSite,
            siteName = installation.name
        )
    }

    // Devices on this network first.
    return merged.values.sortedByDescending { it.onThisNetwork }
}

/**
 * The portal id is lowercased, so "ABC" and "abc" merge. With neither a portal id nor an address,
 * every entry shares the key "ip:" and only the last one is kept.
 */
private fun mergeDevicesKey(portalId: String, ipAddress: String) =
    portalId.takeIf { it.isNotEmpty() }?.let { "portal:${it.lowercase()}" }
        ?: "ip:$ipAddress"

/**
 * One row of the list; tapping it passes the whole merged entry to onSelected.
 */
@Composable
fun DeviceItem(
    row: DiscoveredDevice,
    pairedPortalId: String,
    pairedSerial: String,
    pairedIp: String,
    onSelected: (DiscoveredDevice) -> Unit
) {
    // Match the paired device by portal id, then serial, then address.
    val paired = if (row.portalId.isNotEmpty() && pairedPortalId.isNotEmpty())
        // When both sides have a portal id, only that comparison counts; a mismatch gives false
        // with no fallback to serial or address. Serials are compared case-sensitively, and
        // address matching needs a non-empty row address.
        row.portalId.equals(pairedPortalId, ignoreCase = true)
    else if (row.serial.isNotEmpty() && pairedSerial.isNotEmpty()) row.serial == pairedSerial
    else row.ipAddress.isNotEmpty() && row.ipAddress == pairedIp

    // The value column shows "paired" in place of the reach text for the matched row.
    VictronListRow(
        title = row.title(),
        subtitle = row.identity(),
        value = if (paired) "paired" else row.reach(),
        onClick = { onSelected(row) }
    )
}

/**
 * Feeds the mDNS list straight through mergeDevices with no SSDP or VRM data and the default
 * serial lookup.
 */
@Preview
@Composable
fun PreviewMdnsExplorerScreen() {
    val devices = listOf(
        // The first serial is the one passed as paired below.
        VictronDevice("HQ22456G4DW", "/device1", "192.168.1.101", true, true),
        VictronDevice("HQ22456G5DX", "/device2", "192.168.1.102", false, true),
        VictronDevice("HQ22456G6DX", "/device3", "192.168.1.103", false, true),
        VictronDevice("HQ22456G7DX", "/device4", "192.168.1.104", false, false),
        VictronDevice("HQ22456G8DX", "/device5", "192.168.1.104", false, false),
        VictronDevice("HQ22456G9DX", "/device5", "192.168.1.104", false, false),
        VictronDevice("HQ2245610DX", "/device5", "192.168.1.104", false, false),
        VictronDevice("HQ2245611DX", "/device5", "192.168.1.104", false, false),
        VictronDevice("HQ2245612DX", "/device5", "192.168.1.104", false, false),
        VictronDevice("HQ2245613DX", "/device5", "192.168.1.104", false, false),
        VictronDevice("HQ2245614DX", "/device5", "192.168.1.104", false, false),
        VictronDevice("HQ2245615DX", "/device5", "192.168.1.104", false, false),
        VictronDevice("HQ2245616DX", "/device5", "192.168.1.104", false, false),
        VictronDevice("HQ2245617DX", "/device5", "192.168.1.104", false, false),
        VictronDevice("HQ2245618DX", "/device5", "192.168.1.104", false, false),
        VictronDevice("HQ2245619DX", "/device5", "192.168.1.104", false, false),
    )
    Column {
        for (row in mergeDevices(devices, emptyList()))
            DeviceItem(row, "", "HQ22456G4DW", "192.168.1.100") { }
    }
}
