/*
 * Runs a full-screen setup wizard with rows for Wi-Fi, choosing a GX device, VRM pairing, a PIN
 * and automatic updates. Four Compose state fields hold the SSID, device IP, device serial and VRM
 * summary. onCreate seeds them from the "DeviceOwnerPrefs" preferences, and activity-result
 * callbacks and a Wi-Fi network callback update them while WizardScreen reads them. onResume asks
 * once for fine location and then registers the network callback, and onPause unregisters it, so
 * SSID updates arrive only while the wizard is in front. ACCEPT stores the auto-update choice and
 * finishes with RESULT_OK.
 */
package com.galteBex.gxDisplay

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.wifi.WifiManager
import android.os.Bundle
import android.util.Log
import android.view.View
import android.view.WindowInsets
import android.view.WindowInsetsController
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.core.app.ActivityCompat
import androidx.core.content.edit
import com.galteBex.gxDisplay.ui.theme.VCTheme
import com.galteBex.gxDisplay.ui.theme.VictronButton
import com.galteBex.gxDisplay.ui.theme.VictronListRow
import com.galteBex.gxDisplay.ui.theme.VictronSwitchRow
import com.galteBex.gxDisplay.ui.theme.victronColors
import com.galteBex.gxDisplay.ui.theme.victronDimens
import dev.zalvetia.wifiwizard.WifiWizardActivity

/**
 * Holds the wizard's state and lifecycle wiring; the UI itself is built by WizardScreen from the
 * callbacks and states passed in onCreate.
 */
class SetupWizard : ComponentActivity() {

    /**
     * Lazy because field initializers run before the activity has a Context attached; the service
     * is first fetched in onResume or a callback, when getSystemService works.
     */
    private val connectivityManager by lazy {
        getSystemService(CONNECTIVITY_SERVICE) as ConnectivityManager
    }

    private val wifiManager by lazy {
        applicationContext.getSystemService(WIFI_SERVICE) as WifiManager
    }

    /**
     * An empty string means "not known", and each WizardScreen row then falls back to its short
     * description. These are MutableState objects, so reading .value inside composition recomposes
     * the rows when callbacks change them.
     */
    var ssid = mutableStateOf("")
    var cerboIp = mutableStateOf("")
    var cerboSerial = mutableStateOf("")
    var vrmSummary = mutableStateOf("")

    /**
     * The result code is ignored, so the pairing summary, serial and address are re-read even on
     * cancel. Whatever VrmSetupActivity left in storage is shown.
     */
    private val startVrmSetupForResult = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) {
        vrmSummary.value = describeVrmPairing()
        val prefs = getSharedPreferences("DeviceOwnerPrefs", Context.MODE_PRIVATE)
        cerboSerial.value = prefs.getString("cerboSERIAL", null) ?: ""
        cerboIp.value = prefs.getString("cerboIP", null) ?: ""
    }

    /**
     * Builds the VRM row subtitle from VrmStore. When siteName is empty it falls back to the
     * numeric id, e.g. idSite 42 gives "Paired with site 42 as <accountName>".
     */
    private fun describeVrmPairing(): String {
        val store = VrmStore(this)
        if (!store.isConfigured()) {
            return "Show an installation through VRM when the GX is not on the local network"
        }
        val site = store.siteName.ifEmpty { "site ${store.idSite}" }
        return "Paired with $site as ${store.accountName}"
    }

    /**
     * Result of MdnsExplorer. Only RESULT_OK changes anything, so cancelling keeps the previous
     * device. The extras use the same "serialFilter" and "ipFilter" keys that onSelectDevice sends
     * out.
     */
    private val startForResult = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        if (result.resultCode == RESULT_OK) {
            val intent = result.data
            val filterSerial = intent?.getStringExtra("serialFilter")
            val filterIpAddress = intent?.getStringExtra("ipFilter")
            println("MDNSSERVICE CALLBACK onActivityResult: $filterSerial, $filterIpAddress")
            // A null extra is written with putString, which for SharedPreferences removes the key;
            // the next read with default null then shows as "".
            getSharedPreferences("DeviceOwnerPrefs", Context.MODE_PRIVATE).edit {
                putString("cerboIP", filterIpAddress)
            }
            getSharedPreferences("DeviceOwnerPrefs", Context.MODE_PRIVATE).edit {
                putString("cerboSERIAL", filterSerial)
            }
            // Null extras become "" so the Select Device row drops back to its short description.
            cerboIp.value = filterIpAddress ?: ""
            cerboSerial.value = filterSerial ?: ""
        }
    }

    /**
     * Guards both register and unregister, because ConnectivityManager throws when the same
     * callback is registered twice or unregistered while not registered.
     */
    private var networkCallbackRegistered = false

    // Asked once per wizard: each return from Android's request resumes the wizard.
    private var locationRequested = false

    /**
     * One callback object is reused across every register and unregister cycle, which the flag
     * above depends on. Registering it again makes onAvailable fire for an already connected Wi-Fi
     * network, so the SSID is refreshed on each resume.
     */
    private val networkCallback = object : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) {
            super.onAvailable(network)

            // Only Wi-Fi transports change the SSID. Null capabilities compare as not true, so
            // they are ignored here.
            val capabilities = connectivityManager.getNetworkCapabilities(network)
            if (capabilities?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == true) {
                Log.d("WifiConnection", "Connected to Wi-Fi")

                // KioskHelper returns null when the SSID cannot be read; the state is then cleared
                // rather than left at an old name.
                val ssidResult = KioskHelper(this@SetupWizard).getConnectedWifiSsid()
                if (ssidResult != null) {
                    ssid.value = ssidResult
                    Log.d("WifiConnection", "Connected to SSID: $ssid")
                } else {
                    Log.d("WifiConnection", "Unable to retrieve SSID")
                    ssid.value = ""
                }
            }
        }

        override fun onLost(network: Network) {
            super.onLost(network)

            // A lost network usually has no capabilities left; the request takes only Wi-Fi.
            val capabilities = connectivityManager.getNetworkCapabilities(network)
            // Cases: null capabilities gives null != false, which is true, so the SSID is cleared;
            // Wi-Fi clears it; only a network that still reports a non-Wi-Fi transport keeps it.
            if (capabilities?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) != false) {
                Log.d("WifiConnection", "Disconnected from Wi-Fi")
                ssid.value = ""
            }
        }
    }

    /**
     * The permission result arrives before the following onResume. Registering here and setting
     * the flag makes that onResume skip a second registration. If the user denies, nothing is
     * registered and the SSID stays empty.
     */
    private val requestPermissionsLauncher = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { permissions ->
        if (permissions[Manifest.permission.ACCESS_FINE_LOCATION] == true) {
            val networkRequest = NetworkRequest.Builder()
                .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                .build()

            connectivityManager.registerNetworkCallback(networkRequest, networkCallback)
            networkCallbackRegistered = true
        }
    }

    override fun onResume() {
        super.onResume()
        // Applied again on every resume, since returning from the Wi-Fi wizard, the explorer or
        // the permission dialog can bring the system bars back.
        setImmersiveMode(true)

        // Start to observe Network changes
        if (ActivityCompat.checkSelfPermission(
                this,
                Manifest.permission.ACCESS_FINE_LOCATION
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            // Permission not granted, request it once
            if (!locationRequested) requestPermissionsLauncher.launch(
                arrayOf(Manifest.permission.ACCESS_FINE_LOCATION)
            )
            locationRequested = true
        } else if (!networkCallbackRegistered) {
            // Permission granted, register the callback
            val networkRequest = NetworkRequest.Builder()
                .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                .build()

            connectivityManager.registerNetworkCallback(networkRequest, networkCallback)
            networkCallbackRegistered = true
        }
    }

    /**
     * While paused, no SSID updates arrive and the last value stays on screen until the next
     * resume re-registers the callback.
     */
    override fun onPause() {
        super.onPause()

        if (networkCallbackRegistered) {
            connectivityManager.unregisterNetworkCallback(networkCallback)
            networkCallbackRegistered = false
        }
    }

    /**
     * Focus comes back after dialogs and the permission prompt close, and bars shown in the
     * meantime are hidden again.
     */
    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus) {
            setImmersiveMode(true)
        }
    }

    /**
     * Before API 30 it uses the deprecated systemUiVisibility flags; from API 30 it uses the
     * WindowInsetsController. With enable false, the bars are shown again on both paths.
     */
    private fun setImmersiveMode(enable: Boolean) {
        if (enable) {
            if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.R) {
                window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_FULLSCREEN or
                        View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
                        View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or
                        View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
                        View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                        View.SYSTEM_UI_FLAG_LAYOUT_STABLE

                // Whenever the system clears the fullscreen flag, the listener calls this method
                // again, which reapplies the flags and installs the listener once more.
                window.decorView.setOnSystemUiVisibilityChangeListener { visibility ->
                    if (visibility and View.SYSTEM_UI_FLAG_FULLSCREEN == 0) {
                        setImmersiveMode(true)
                    }
                }
            } else {
                window.insetsController?.let {
                    it.hide(WindowInsets.Type.systemBars())
                    // Swiping shows the bars only briefly, and they hide again without any code
                    // here.
                    it.systemBarsBehavior = WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
                }
            }
        } else {
            if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.R) {
                window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
                        View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                        View.SYSTEM_UI_FLAG_LAYOUT_STABLE
            } else {
                window.insetsController?.show(WindowInsets.Type.systemBars())
            }
        }
    }

    /**
     * Autorotation and the stored IP, serial and VRM summary are all applied before setContent, so
     * the first frame already shows the saved values.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        applyAutorotateSetting()

        val prefs = getSharedPreferences("DeviceOwnerPrefs", Context.MODE_PRIVATE)

        cerboIp.value = prefs.getString("cerboIP", null) ?: ""
        cerboSerial.value = prefs.getString("cerboSERIAL", null) ?: ""
        vrmSummary.value = describeVrmPairing()

        setContent {
            // remember keeps these across recompositions only. Recreating the activity resets
            // them, so enteredPin then shows empty again even if a PIN was set.
            val showSetPinDialog = remember { mutableStateOf(false) }      // 1. Dialog visibility for the PIN input
            val pinManager = remember { PinManager(this) }                        // 2. Instance of PinManager to handle the PIN logic
            val enteredPin = remember { mutableStateOf("") }               // 3. State to hold entered PIN
            val showPinAlert = remember { mutableStateOf(false) }          // 4. Alert visibility for the success message

            VCTheme {
                // vrmSummary is passed as a plain string read here, so this lambda recomposes when
                // it changes. The other three states are passed as MutableState and read inside
                // the rows.
                WizardScreen(
                    onConfigureWifi = {
                        Log.d("WifiConnection", "ACTION_WIFI_SETTINGS")
                        val intent = Intent(this, WifiWizardActivity::class.java)
                        startActivity(intent)
                    },
                    onSelectDevice = {
                        val intent = Intent(this, MdnsExplorer::class.java).apply {
                            // The current selection goes to the explorer as its filters; a
                            // cancelled explorer leaves both values as they were.
                            putExtra("serialFilter", cerboSerial.value)
                            putExtra("ipFilter", cerboIp.value)
                        }
                        startForResult.launch(intent)
                    },
                    onSetUpVrm = {
                        startVrmSetupForResult.launch(Intent(this, VrmSetupActivity::class.java))
                    },
                    vrmSummary = vrmSummary.value,
                    onSetPin = {
                        showSetPinDialog.value = true  // Show the Edit PIN dialog
                    },
                    onBackPressed = {
                        setResult(RESULT_OK, Intent())
                        finish()
                    },
                    enteredPin = enteredPin.value,
                    cerboIp = cerboIp,
                    cerboSerial = cerboSerial,
                    wifiSsid = ssid
                )

                // Flow: Set PIN opens this dialog. onPinSet closes it, records the PIN for the row
                // text and opens the confirmation alert, while onDismiss only closes it.
                if (showSetPinDialog.value) {
                    SetPinDialog(
                        pinManager,
                        onDismiss = {
                            showSetPinDialog.value = false  // Close dialog on cancel
                        },
                        onPinSet = { pin ->
                            enteredPin.value = pin  // Capture the entered PIN
                            showSetPinDialog.value = false  // Close the set PIN dialog
                            showPinAlert.value = true  // Show confirmation dialog
                        }
                    )
                }

                // Both the OK button and a dismiss outside the alert just hide it; enteredPin
                // stays set, so the Set PIN row keeps showing it.
                if (showPinAlert.value) {
                    AlertDialog(
                        containerColor = victronColors.backgroundPrimary,
                        onDismissRequest = { showPinAlert.value = false },
                        confirmButton = {
                            VictronButton("OK", onClick = { showPinAlert.value = false })
                        },
                        title = { Text("PIN set") },
                        text = {
                            Text(
                                text = "You have set the PIN: " + enteredPin.value,
                                color = victronColors.fontSecondary,
                                style = MaterialTheme.typography.bodyLarge
                            )
                        }
                    )

                }
            }

        }
    }

}

/**
 * Stateless apart from the auto-update switch: every action goes back through the lambdas, and the
 * three MutableState parameters are only read here, never written.
 */
@Composable
fun WizardScreen(
    onConfigureWifi: () -> Unit,
    onSelectDevice: () -> Unit,
    onSetUpVrm: () -> Unit,
    vrmSummary: String,
    onSetPin: () -> Unit,
    onBackPressed: () -> Unit,
    enteredPin: String,
    cerboIp: MutableState<String>,
    cerboSerial: MutableState<String>,
    wifiSsid: MutableState<String>
) {

    val context = LocalContext.current

    // Read from AutoUpdate once when first composed; switching it changes only this local value
    // until ACCEPT is pressed.
    var autoUpdate by remember { mutableStateOf(AutoUpdate.isEnabled(context)) }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(victronColors.pageBackground),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start


    ) {
        Text(
            "Setup wizard",
            style = MaterialTheme.typography.headlineMedium,
            color = victronColors.fontPrimary,
            modifier = Modifier.padding(
                start = victronDimens.pageHorizontalMargin,
                end = victronDimens.pageHorizontalMargin,
                top = 24.dp,
                bottom = 8.dp
            )
        )

        // Each item is one row. The rows read state values inside their item lambdas, so a change
        // to one state recomposes only the rows that read it.
        LazyColumn(
            modifier = Modifier
                .fillMaxSize()
                .padding(horizontal = victronDimens.pageHorizontalMargin),
            verticalArrangement = Arrangement.spacedBy(victronDimens.listItemSpacing)

        ) {

            item {
                // With an empty SSID, for example after onLost, the row shows only the base text.
                OptionCard(
                    title = "Configure Wi-Fi",
                    description = if (wifiSsid.value.isNotEmpty()) {
                        "Set up the Wi-Fi network for the device (Current SSID: ${wifiSsid.value})"
                    } else {
                        "Set up the Wi-Fi network for the device"
                    },
                    onClick = onConfigureWifi
                )
            }

            item {
                // Either value being non-empty shows both, so an IP with no serial yields text
                // ending in "Serial: " with nothing after it.
                OptionCard(
                    title = "Select Device",
                    description = if (cerboSerial.value.isNotEmpty() || cerboIp.value.isNotEmpty()) {
                        "Choose the device to connect to (Current Cerbo IP: ${cerboIp.value}, Serial: ${cerboSerial.value})"
                    } else {
                        "Choose the device to connect to"
                    },
                    onClick = onSelectDevice
                )
            }

            item {
                // The text comes entirely from describeVrmPairing and is refreshed whenever
                // VrmSetupActivity returns.
                OptionCard(
                    title = "VRM account",
                    description = vrmSummary,
                    onClick = onSetUpVrm
                )
            }

            item {
                // enteredPin is filled only after a PIN is set while this screen is open, so on a
                // fresh start the row shows the base text.
                OptionCard(
                    title = "Set PIN",
                    description = if (enteredPin.isNotEmpty()) {
                        "Optionally configure a PIN for security (PIN set: $enteredPin)"
                    } else {
                        "Optionally configure a PIN for security"
                    },
                    onClick = onSetPin
                )
            }

            item {
                // Only the local value changes here; AutoUpdate is written by the ACCEPT button.
                VictronSwitchRow(
                    title = "Keep this display up to date",
                    checked = autoUpdate,
                    onCheckedChange = { autoUpdate = it },
                    subtitle = "Install new versions of this app automatically, including required " + "ones. Nothing else is ever installed."
                )
            }

            item {
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(vertical = 32.dp),
                    contentAlignment = Alignment.Center
                ) {
                    // The ACCEPT button is the last item, so it appears only after scrolling past
                    // the rows above.
                    VictronButton(
                        text = "ACCEPT",
                        onClick = {
                            // The auto-update choice is only stored once the wizard is accepted
                            AutoUpdate.setEnabled(context, autoUpdate)
                            onBackPressed()
                        }
                    )
                }
            }
        }
    }
}

/**
 * Maps a row's description to VictronListRow's subtitle, so every wizard row looks alike.
 */
@Composable
fun OptionCard(
    title: String,
    description: String,
    onClick: () -> Unit
) {
    VictronListRow(
        title = title,
        subtitle = description,
        onClick = onClick
    )
}

/**
 * Previews the wizard with every state empty: the rows show their base texts, the VRM row has a
 * blank subtitle, and the switch reads AutoUpdate through the preview's Context.
 */
@Preview
@Composable
fun PreviewWizardScreen() {
    VCTheme {
        WizardScreen(
            onConfigureWifi = { },
            onSelectDevice = { },
            onSetUpVrm = {},
            vrmSummary = "",
            onSetPin = { },
            onBackPressed = { },
            enteredPin = "",
            cerboIp = mutableStateOf(""),
            cerboSerial = mutableStateOf(""),
            wifiSsid = mutableStateOf("")
        )
    }
}
