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
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.core.app.ActivityCompat
import androidx.core.content.edit
import com.galteBex.gxDisplay.ui.theme.VCTheme
import com.galteBex.gxDisplay.ui.theme.VictronButton
import com.galteBex.gxDisplay.ui.theme.victronColors
import dev.zalvetia.wifiwizard.WifiWizardActivity

class SetupWizard : ComponentActivity() {

    private val connectivityManager by lazy {
        getSystemService(CONNECTIVITY_SERVICE) as ConnectivityManager
    }

    private val wifiManager by lazy {
        applicationContext.getSystemService(WIFI_SERVICE) as WifiManager
    }

    var ssid = mutableStateOf("")
    var cerboIp = mutableStateOf("")
    var cerboSerial = mutableStateOf("")
    var vrmSummary = mutableStateOf("")

    /**
     * The result code is ignored, so the pairing summary and serial are re-read even on cancel.
     * Whatever VrmSetupActivity left in storage is shown.
     */
    private val startVrmSetupForResult = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) {
        vrmSummary.value = describeVrmPairing()
        cerboSerial.value = getSharedPreferences("DeviceOwnerPrefs", Context.MODE_PRIVATE)
            .getString("cerboSERIAL", null) ?: ""
    }

    private fun describeVrmPairing(): String {
        val store = VrmStore(this)
        if (!store.isConfigured()) {
            return "Show an installation through VRM when the GX is not on the local network"
        }
        // A blank site name falls back to the numeric id, e.g. idSite 1234 with no name reads
        // "Paired with site 1234 as …".
        val site = store.siteName.ifEmpty { "site ${store.idSite}" }
        return "Paired with $site as ${store.accountName}"
    }

    /**
     * Only RESULT_OK updates anything. A cancelled scan keeps the previous IP and serial in both
     * prefs and state.
     */
    private val startForResult = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        if (result.resultCode == RESULT_OK) {
            val intent = result.data
            val filterSerial = intent?.getStringExtra("serialFilter")
            val filterIpAddress = intent?.getStringExtra("ipFilter")
            println("MDNSSERVICE CALLBACK onActivityResult: $filterSerial, $filterIpAddress")
            // Missing extras are stored as null, which removes the key. The onCreate read then
            // falls back to "".
            getSharedPreferences("DeviceOwnerPrefs", Context.MODE_PRIVATE).edit {
                putString("cerboIP", filterIpAddress)
            }
            getSharedPreferences("DeviceOwnerPrefs", Context.MODE_PRIVATE).edit {
                putString("cerboSERIAL", filterSerial)
            }
            // The state is set together with the prefs, so the screen matches what the next launch
            // will load.
            cerboIp.value = filterIpAddress ?: ""
            cerboSerial.value = filterSerial ?: ""
        }
    }

    /**
     * This tracks whether the callback is live. Unregistering a callback that was never registered
     * throws, for example when location permission was refused.
     */
    private var networkCallbackRegistered = false

    private val networkCallback = object : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) {
            super.onAvailable(network)

            val capabilities = connectivityManager.getNetworkCapabilities(network)
            if (capabilities?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == true) {
                Log.d("WifiConnection", "Connected to Wi-Fi")

                // Reading the SSID depends on location permission, which is why the callback is
                // only registered once ACCESS_FINE_LOCATION is granted.
                val ssidResult = KioskHelper(this@SetupWizard).getConnectedWifiSsid()
                if (ssidResult != null) {
                    ssid.value = ssidResult
                    Log.d("WifiConnection", "Connected to SSID: $ssid")
                } else {
                    Log.d("WifiConnection", "Unable to retrieve SSID")
                    // This clears any stale name, so the screen never shows an SSID from an
                    // earlier network.
                    ssid.value = ""
                }
            }
        }

        override fun onLost(network: Network) {
            super.onLost(network)

            val capabilities = connectivityManager.getNetworkCapabilities(network)
            if (capabilities?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == true) {
                Log.d("WifiConnection", "Disconnected from Wi-Fi")
                ssid.value = ""
            }
        }
    }

    /**
     * If permission is refused, nothing is registered and the SSID stays empty until a later
     * onResume finds it granted.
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

    /**
     * Registration happens on every resume and is undone in onPause, so SSID updates only arrive
     * while the wizard is in the foreground.
     */
    override fun onResume() {
        super.onResume()
        setImmersiveMode(true)

        // Start to observe Network changes
        if (ActivityCompat.checkSelfPermission(
                this,
                Manifest.permission.ACCESS_FINE_LOCATION
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            // Permission not granted, request it
            requestPermissionsLauncher.launch(
                arrayOf(Manifest.permission.ACCESS_FINE_LOCATION)
            )
        } else if (!networkCallbackRegistered) {
            // Permission granted, register the callback
            val networkRequest = NetworkRequest.Builder()
                .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                .build()

            connectivityManager.registerNetworkCallback(networkRequest, networkCallback)
            networkCallbackRegistered = true
        }
    }

    override fun onPause() {
        super.onPause()

        if (networkCallbackRegistered) {
            connectivityManager.unregisterNetworkCallback(networkCallback)
            networkCallbackRegistered = false
        }
    }

    /**
     * Dialogs and other windows can bring the system bars back. Hiding them again on regaining
     * focus keeps the wizard fullscreen.
     */
    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus) {
            setImmersiveMode(true)
        }
    }

    private fun setImmersiveMode(enable: Boolean) {
        if (enable) {
            // Below API 30 only systemUiVisibility flags exist. From 30, WindowInsetsController
            // replaces them.
            if (android.os.Build.VERSION.SDK_INT < 30) {
                window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_FULLSCREEN or
                        View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
                        View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or
                        View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
                        View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                        View.SYSTEM_UI_FLAG_LAYOUT_STABLE

                // When the fullscreen flag is cleared, for example by a swipe, the bars are hidden
                // again at once.
                window.decorView.setOnSystemUiVisibilityChangeListener { visibility ->
                    if (visibility and View.SYSTEM_UI_FLAG_FULLSCREEN == 0) {
                        setImmersiveMode(true)
                    }
                }
            } else {
                window.insetsController?.let {
                    it.hide(WindowInsets.Type.systemBars())
                    // A swipe shows the bars only briefly. They then hide again without any code
                    // running.
                    it.systemBarsBehavior = WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
                }
            }
        } else {
            if (android.os.Build.VERSION.SDK_INT < 30) {
                // The layout flags are kept while the bars are shown, so the content does not
                // shift when they appear.
                window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
                        View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                        View.SYSTEM_UI_FLAG_LAYOUT_STABLE
            } else {
                window.insetsController?.show(WindowInsets.Type.systemBars())
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The rotation setting is applied before any content is set.
        applyAutorotateSetting()

        val prefs = getSharedPreferences("DeviceOwnerPrefs", Context.MODE_PRIVATE)

        // Stored values seed the state, so the scan gets them as filters and the screen shows them
        // before any scan.
        cerboIp.value = prefs.getString("cerboIP", null) ?: ""
        cerboSerial.value = prefs.getString("cerboSERIAL", null) ?: ""
        vrmSummary.value = describeVrmPairing()

        setContent {
            val showSetPinDialog = remember { mutableStateOf(false) }      // 1. Dialog visibility for the PIN input
            val pinManager = remember { PinManager(this) }                        // 2. Instance of PinManager to handle the PIN logic
            val enteredPin = remember { mutableStateOf("") }               // 3. State to hold entered PIN
            val showPinAlert = remember { mutableStateOf(false) }          // 4. Alert visibility for the success message

            VCTheme {
                WizardScreen(
                    onConfigureWifi = {
                        Log.d("WifiConnection", "ACTION_WIFI_SETTINGS")
                        val intent = Intent(this, WifiWizardActivity::class.java)
                        startActivity(intent)
                    },
                    onSelectDevice = {
                        val intent = Intent(this, MdnsExplorer::class.java).apply {
                            // The current IP and serial go out as filters. MdnsExplorer hands its
                            // choice back under the same extra keys.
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
