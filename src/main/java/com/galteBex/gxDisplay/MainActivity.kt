package com.galteBex.gxDisplay

import android.app.Activity
import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Context
import android.content.res.Configuration
import android.net.ConnectivityManager
import android.net.wifi.WifiManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.util.Log
import androidx.activity.ComponentActivity
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.ViewModelProvider
import com.galteBex.gxDisplay.ui.theme.ThemeMode
import org.mozilla.geckoview.GeckoSession
import org.mozilla.geckoview.GeckoView

class MainActivity : ComponentActivity() {

    val TAG = "MainActivity"
    private val mDnsAsyncModel: mDnsAsync by viewModels {
        ViewModelProvider.AndroidViewModelFactory.getInstance(application)
    }
    private lateinit var deviceRegistry: DeviceRegistry
    private lateinit var vrmStore: VrmStore
    private lateinit var connectionManager: ConnectionManager

    private lateinit var kioskHelper: KioskHelper
    private lateinit var screenLockReceiver:ScreenLockReceiver
    private var mDevicePolicyManager: DevicePolicyManager? = null
    private var mAdminComponentName: ComponentName? = null
    private var geckoSession : GeckoSession? = null
    private var wakeLock: PowerManager.WakeLock? = null
    private var wifiWakeLock: WifiManager.MulticastLock? = null

    internal var themeMode = mutableStateOf(ThemeMode.Auto)
    internal var askAutoUpdate = mutableStateOf(false)
    internal var webLoaded = mutableStateOf(false)
    internal var webViewError = mutableStateOf(false)
    val geckoViewState: MutableState<GeckoView?> = mutableStateOf(null)
    private var currentUrl = ""
    internal val connectingTo: MutableState<Connecting?> = mutableStateOf(null)

    private var lastGeckoCrash = 0L
    private var lastGeckoGpuPid = 0
    private var geckoCrashKillCounter = 0
    private val geckoCrashInterval = 30
    private val maxGeckoRecoverRetries = 3
    /**
     * 10 × 60 × 1000 = 600000 ms, i.e. 10 minutes.
     */
    private val recoveryRestartCooldownMs = 10 * 60 * 1000L
    private var screenLocked = false
    private var screenLockedTimestamp = 0L

    private var wifiChangedSinceRead = true

    private val wifiRecoveryHandler = Handler(Looper.getMainLooper())
    private var wifiWatchdogCallback: ConnectivityManager.NetworkCallback? = null
    private var wifiRecoveryRunning = false
    private var wifiRecoveryCandidates: List<SavedWifiNetwork> = emptyList()
    private var wifiRecoveryCandidateIndex = 0

    // Time the OS gets to pick a saved network itself before candidates are forced one by one.
    private val wifiNormalSelectionDelayMs = 20_000L
    // Wait per forced candidate before moving on to the next one.
    private val wifiCandidateDelayMs = 15_000L
    /**
     * Pause after every candidate has been tried, before the next round starts.
     */
    private val wifiRecoveryRoundDelayMs = 30_000L

    private val blankCheckHandler = Handler(Looper.getMainLooper())
    private var blankCheckPending = false
    private var blankCheckReason = "unknown"
    // Re-check interval while the screen is not interactive.
    private val blankRecoveryDelayMs = 3_000L
    /**
     * 120000 ms (2 minutes) of MQTT silence; mqttGraceMs adds 30 s, tracked through
     * mqttDisarmedUntil.
     */
    private val mqttSilenceLimitMs = 120_000L
    private val mqttGraceMs = 30_000L
    private var mqttDisarmedUntil = 0L

    private var loadAskedAt = 0L
    private var loadStartedAt = 0L
    /**
     * 600000 ms, i.e. 10 minutes before a started load stops counting as in flight.
     */
    private val loadPatienceMs = 600_000L
    private val gpuPollMs = 5_000L
    private val sessionReassertDelayMs = 500L

    internal val installationSwipeEnabled = mutableStateOf(false)
    internal val installationPanelOpen = mutableStateOf(false)
    private val installationSwipeWidthDp = 48
    private val installationSwipeTravelDp = 48
    private val GESTURE_BAND_FRACTION = 0.5f
    private val progressBarHeightDp = 4
    private val toastBottomMarginDp = 64
    private val toastIconSizeDp = 20
    private val toastIconPx = 96
    private val toastTextSizeSp = 14
    internal val downloadPercent: MutableState<Int?> = mutableStateOf(null)
    var isWizardLaunched = false
    internal val touchLockEngaged = mutableStateOf(false)
    internal val touchUnlockedForNow = mutableStateOf(false)
    internal val touchUnlocking = mutableStateOf(false)
    internal val touchUnlockTaps = 5
    internal val touchUnlockWindowMs = 3_000L
    internal val touchUnlockDelayMs = 1_000L
    internal val startForResult = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        if (result.resultCode == Activity.RESULT_OK) {
            val intent = result.data
            // Missing extras become empty strings, so an absent IP takes the resolve-it-yourself
            // path in applyInstallationChoice.
            val serialNumberFilter = intent?.getStringExtra("serialFilter").orEmpty()
            val ipFilter = intent?.getStringExtra("ipFilter").orEmpty()
            val portalIdFilter = intent?.getStringExtra("portalIdFilter").orEmpty()
            val res = "MDNSSERVICE CALLBACK onActivityResult: $serialNumberFilter, $ipFilter, $portalIdFilter"
            println(res)
            applyInstallationChoice(serialNumberFilter, ipFilter, portalIdFilter)
        }
    }

    /**
     * Runs for any result code, unlike startForResult, so settings are reread even if the wizard
     * was cancelled.
     */
    private val startWizzardForResult = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        val prefs = getSharedPreferences("DeviceOwnerPrefs", Context.MODE_PRIVATE)
        val ip = prefs.getString("cerboIP", null).orEmpty()
        refreshLocalIdentity()
        applyAutoUpdateSchedule(isAutoUpdateEnabled())
        // Only prompts when the auto-update question has not been answered before.
        askAutoUpdate.value = !AutoUpdate.hasBeenAsked(this)
        // A stored IP is applied directly; otherwise the connection manager resolves the address
        // itself.
        if (ip.isNotEmpty()) {
            setIp(ip)
        } else {
            connectionManager.onConfigurationChanged()
        }
    }

    // Let the OS choose among all saved networks first, then fall back to forcing candidates.
    private val wifiRecoveryStart = Runnable {
        // Recovery ends as soon as Wi-Fi is associated or recovery was stopped. Otherwise the OS
        // gets wifiNormalSelectionDelayMs (20 s) before candidates are forced.
        if (wifiRecoveryRunning && !kioskHelper.isWifiAssociated()) {
            kioskHelper.enableAllSavedNetworks()
            wifiRecoveryHandler.postDelayed(wifiRecoveryStep, wifiNormalSelectionDelayMs)
            return@Runnable
        }
        stopWifiRecovery()
    }

    // Forces each saved candidate in turn; after a full round, re-enables all and starts over.
    private val wifiRecoveryStep = object : Runnable {
        override fun run() {
            if (wifiRecoveryRunning && !kioskHelper.isWifiAssociated()) {
                // Candidates are loaded lazily, once per round, using the last good SSID and the
                // configured GX SSID.
                if (wifiRecoveryCandidates.isEmpty()) {
                    val prefs = getSharedPreferences("DeviceOwnerPrefs", Context.MODE_PRIVATE)
                    wifiRecoveryCandidates = kioskHelper.getSavedWifiNetworks(
                        prefs.getString("lastGoodSsid", null),
                        prefs.getString("cerboWifiSSID", null)
                    )
                    wifiRecoveryCandidateIndex = 0
                }
                if (wifiRecoveryCandidateIndex < wifiRecoveryCandidates.size) {
                    // Post-increment so the next run tries the next candidate; each one gets
                    // wifiCandidateDelayMs (15 s) to associate.
                    val network = wifiRecoveryCandidates[wifiRecoveryCandidateIndex++]
                    Log.d(TAG, "wifi recovery trying " + network.ssid)
                    kioskHelper.forceSavedWifiNetwork(network)
                    wifiRecoveryHandler.postDelayed(this, wifiCandidateDelayMs)
                    return
                }
                // A full round failed. Hand selection back to the OS and clear the list so the
                // next round reloads candidates from the stored SSIDs. With 3 candidates a round
                // takes 3 × 15 s plus a 30 s pause.
                kioskHelper.enableAllSavedNetworks()
                wifiRecoveryCandidates = emptyList()
                wifiRecoveryCandidateIndex = 0
                wifiRecoveryHandler.postDelayed(this, wifiRecoveryRoundDelayMs)
                return
            }
            stopWifiRecovery()
        }
    }

    // Waits until the screen is interactive before checking for a blank page.
    private val blankCheck = object : Runnable {
        override fun run() {
            val powerManager = getSystemService(Context.POWER_SERVICE) as PowerManager
            if (!powerManager.isInteractive) {
                blankCheckHandler.postDelayed(this, blankRecoveryDelayMs)
                return
            }
            // Cleared before confirming so a later scheduleBlankCheck can queue a fresh check.
            blankCheckPending = false
            confirmBlankThenRecover()
        }
    }

    // Polls the Gecko GPU process and MQTT activity while the screen is on.
    private val gpuWatch = object : Runnable {
        override fun run() {
            val powerManager = getSystemService(Context.POWER_SERVICE) as PowerManager
            if (powerManager.isInteractive) {
                val previousGpuPid = lastGeckoGpuPid
                updateGeckoGpuPid()
                // A previous PID of 0 means no GPU process was known yet, so the first PID read is
                // not treated as a recreation.
                if (previousGpuPid != 0 && lastGeckoGpuPid != previousGpuPid) {
                    Log.d("GeckoViewDebug", "GPU process was recreated, waiting for a repaint")
                    scheduleBlankCheck("gpu-changed")
                }
                checkMqttSilence()
            }
            // Reposts itself every 5 s even while the screen is off. It shares blankCheckHandler,
            // so onDestroy must remove it explicitly.
            blankCheckHandler.postDelayed(this, gpuPollMs)
        }
    }

    private val clearConnecting = Runnable { connectingTo.value = null }
    private val connectingGraceMs = 700L
    private val connectingRetryAfterMs = 25_000L
    private val connectingIconPx = 180
    private val connectingIconSizeDp = 72
    private val connectingBarWidthDp = 240

    /**
     * True only while a load has been started and less than loadPatienceMs has passed. A zero
     * loadStartedAt means no load, and a load older than 10 minutes no longer counts as in flight.
     */
    private fun loadInFlight(): Boolean =
        loadStartedAt != 0L && System.currentTimeMillis() - loadStartedAt < loadPatienceMs

    internal fun applyInstallationChoice(
        serialFilter: String,
        ipFilter: String,
        portalIdFilter: String
    ) {
        // Called even with an empty IP. The portal ID below is only overwritten when a non-empty
        // one was chosen.
        connectionManager.onGxAddressFound(ipFilter, serialFilter)

        if (portalIdFilter.isNotEmpty()) {
            vrmStore.setPortalId(portalIdFilter)
        }
        refreshLocalIdentity()
        enrichPairedDeviceOverSsdp()

        // Without an IP, let the connection manager resolve the address itself.
        if (ipFilter.isEmpty()) {
            connectionManager.onConfigurationChanged()
        }
    }

    /**
     * Both values are in seconds. Locked at 1000 s and now 1090 s gives 90. While the timestamp is
     * still 0, this yields seconds since the epoch.
     */
    val lockElapsedSeconds: Long
        get() = (System.currentTimeMillis() / 1000) - screenLockedTimestamp

    val timeStampSeconds: Long
        get() = System.currentTimeMillis() / 1000

    override fun onResume() {
        super.onResume()
        Log.d(TAG, "ONRESUME")
        // connectionManager is lateinit; the guard avoids an UninitializedPropertyAccessException
        // if this runs before it is set.
        if (::connectionManager.isInitialized) connectionManager.onScreenOn()
    }

    override fun onPause() {
        super.onPause()
        Log.d(TAG, "ONPAUSE")
        // Keeps the Gecko session active while the activity is not in the foreground.
        keepGeckoSessionActive()
    }
    override fun onStop() {
        super.onStop()
        Log.d(TAG, "ONSTOP")
        keepGeckoSessionActive()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Same lateinit guard as in onResume.
        if (::connectionManager.isInitialized) connectionManager.stop()
        cancelBlankCheck()
        blankCheckHandler.removeCallbacks(gpuWatch)
        stopWifiRecovery()
        unregisterReceiver(screenLockReceiver)
        // Unregister failures are logged, and the reference is dropped either way.
        wifiWatchdogCallback?.let {
            try {
                (getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager)
                    .unregisterNetworkCallback(it)
            } catch (e: Exception) {
                Log.e(TAG, "could not unregister the wifi watchdog", e)
            }
            wifiWatchdogCallback = null
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Saved under the key "webLoaded" with the current load state.
        outState.putBoolean("webLoaded", webLoaded.value)
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        Log.d(TAG, "FOCUS CHANGED " + hasFocus)
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        Log.d(TAG, "CONFIGCHANGED")
    }
}
