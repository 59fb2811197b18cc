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
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.lifecycle.ViewModelProvider
import com.galteBex.gxDisplay.ui.theme.VCTheme
import com.galteBex.gxDisplay.ui.theme.victronColors
import com.galteBex.gxDisplay.ui.theme.victronDimens
import kotlinx.coroutines.launch

/** Lists Victron gateways found over mDNS, SSDP and the signed-in VRM account, and returns
 *  the picked device's serial, IP and portal id as the activity result. A typed address can
 *  be returned instead, and a VRM account can be added from here. */
class MdnsExplorer: ComponentActivity() {
    /**
     * The model is built with the application context and is kept across configuration changes.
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

                // The listener re-hides the bars whenever the fullscreen flag clears, so a swipe
                // only shows them for a moment on older releases.
                window.decorView.setOnSystemUiVisibilityChangeListener { visibility ->
                    if ((visibility and View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
                        // The system UI has become visible, so hide it again
                        setImmersiveMode(true)
                    }
                }
            } else {// Hide the system bars.
                // When the window has no insets controller, both calls are skipped and the bars
                // stay as they are.
                window.insetsController?.hide(android.view.WindowInsets.Type.systemBars())

                // Enable transient bars by swiping from the edges to show and then auto-hide them
                window.insetsController?.systemBarsBehavior = WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
            }
        }
        else
        {
            // The layout flags stay set when the bars come back, so content keeps its full-screen
            // layout and does not jump when they reappear.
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

    override fun onResume() {
        super.onResume()
        // Opening another activity or dialog can bring the bars back, so immersive mode is applied
        // again on every resume.
        setImmersiveMode(true) // Enable immersive mode
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus) {
            // Losing focus changes nothing; the bars are hidden again only once focus returns.
            setImmersiveMode(true) // Re-enable when the window regains focus
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        applyAutorotateSetting() // pick up the rotation lock before the first composition
        val storedPreferences = this.getSharedPreferences("DeviceOwnerPrefs", MODE_PRIVATE)
        val vrmStore = VrmStore(this)
        // Remembered identities of the gateways seen; the cached installations paint the
        // list before the first network call.
        val registry = DeviceRegistry(this)
        // Filter the scan on the stored Cerbo when both its serial and IP are known.
        val storedSerial = storedPreferences.getString("cerboSERIAL", null) ?: ""
        val storedIp = storedPreferences.getString("cerboIP", null) ?: ""
        // The filter needs both values. A missing preference reads as empty, and then the scan
        // runs unfiltered.
        if(!storedIp.isEmpty() && !storedSerial.isEmpty()) {
            mDnsAsyncModel.setSerialFilter(storedSerial, storedIp)
        }
        mDnsAsyncModel.discoverVictronDevices()
        setContent {
            VCTheme {
                var ssdpDevices by remember { mutableStateOf(emptyList<SsdpDevice>()) }
                // Cached installations fill the list right away, before the first network call
                // returns.
                var vrmInstallations by remember { mutableStateOf(vrmStore.cachedInstallations()) }
                var searching by remember { mutableStateOf(true) }
                var adopting by remember { mutableStateOf(false) }
                var adoptError by remember { mutableStateOf("") }
                val scope = rememberCoroutineScope()

                /** Runs SSDP discovery and, when signed in, lists the VRM installations, one
                 *  after the other; every identity found is remembered in the registry. Runs
                 *  again on each return from the VRM account activity. */
                LaunchedEffect(vrmReturned) {
                    searching = true
                    // SSDP discovery finishes before the VRM listing starts, and the busy flag
                    // covers both steps.
                    ssdpDevices = SsdpDiscovery.discover()
                    ssdpDevices.forEach { ssdp ->
                        registry.remember(ssdp.serial, ssdp.portalId, ssdp.friendlyName, source = IdentitySource.LOCAL)
                    }
                    val auth = vrmStore.auth()
                    // Without both a token and a user id, the list is emptied, which also drops
                    // the cached rows shown at start.
                    vrmInstallations = if (auth != null && vrmStore.idUser.isNotEmpty()) {
                        VrmPairing.listInstallations(vrmStore, auth)
                    } else {
                        emptyList()
                    }
                    vrmInstallations.forEach { vrmInstallation ->
                        registry.remember(portalId = vrmInstallation.identifier, name = vrmInstallation.name, idSite = vrmInstallation.idSite, source = IdentitySource.VRM)
                    }
                    // The busy indicator clears before the serial lookup, so the list becomes
                    // usable without waiting for it.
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
                        try {
                            // Adoption runs before anything is stored. If it throws, the portal id
                            // and the result stay untouched and the activity stays open showing
                            // the error.
                            if (device.onVrm && auth != null) {
                                VrmPairing.adopt(vrmStore, auth, VrmInstallation(device.idSite, device.siteName, device.portalId), registry)
                            }
                            // An empty portal id leaves the previously stored one in place.
                            if (device.portalId.isNotEmpty()) {
                                vrmStore.portalId = device.portalId
                            }
                            setResult(Activity.RESULT_OK, Intent()
                                .putExtra("serialFilter", device.serial)
                                .putExtra("ipFilter", device.ipAddress)
                                .putExtra("portalIdFilter", device.portalId))
                            // The caller reads the serialFilter, ipFilter and portalIdFilter
                            // extras; each is an empty string when unknown.
                            finish()
                        } catch (e: Exception) {
                            // A fallback text is used when the exception carries no message.
                            adoptError = e.message ?: "Could not pair"
                        } finally {
                            // The busy flag clears on both success and failure, so the list
                            // accepts another pick after an error.
                            adopting = false
                        }
                    }
                }
                Box(Modifier.fillMaxSize()) {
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
                    // The error overlays the bottom of the list and is cleared at the start of the
                    // next pick.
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
