/*
 * Runs a full-screen kiosk display that shows a GX device's web console in a GeckoView and keeps
 * it connected and painted. onCreate sets up the device-owner kiosk features, a wifi watchdog, the
 * update listeners, the Gecko session and a ConnectionManager, whose loadUrl callback decides
 * whether to load, reload or recreate the session. Compose then draws the settings drawer, dialogs
 * and overlays. Main-looper handlers share state: wifi recovery steps through saved networks while
 * wifi is down, gpuWatch polls the Gecko GPU process and MQTT silence, and blank checks capture
 * pixels after wake or repaint events. Crash, blank and silence recovery all end in
 * handleCrashOrKill, which reloads, restarts the process or raises the error screen.
 */
package com.galteBex.gxDisplay

import android.app.Activity
import android.app.ActivityManager
import android.app.AlertDialog as AndroidAlertDialog
import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.Color as AndroidColor
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.Uri
import android.net.wifi.WifiManager
import android.os.BatteryManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.provider.Settings
import android.util.Log
import android.view.View
import android.view.ViewTreeObserver
import android.view.WindowInsets
import android.view.WindowInsetsController
import android.view.WindowManager
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DrawerState
import androidx.compose.material3.DrawerValue
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalNavigationDrawer
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.material3.rememberDrawerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.livedata.observeAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.toAndroidRect
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.boundsInWindow
import androidx.compose.ui.layout.layout
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import androidx.core.content.edit
import androidx.core.graphics.drawable.toBitmap
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.work.Data
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import com.galteBex.gxDisplay.ui.theme.ThemeMode
import com.galteBex.gxDisplay.ui.theme.VCTheme
import com.galteBex.gxDisplay.ui.theme.VictronAlertDialog
import com.galteBex.gxDisplay.ui.theme.VictronGroupSpacer
import com.galteBex.gxDisplay.ui.theme.VictronListRow
import com.galteBex.gxDisplay.ui.theme.VictronRowSpacer
import com.galteBex.gxDisplay.ui.theme.VictronSecondaryButton
import com.galteBex.gxDisplay.ui.theme.VictronSectionHeader
import com.galteBex.gxDisplay.ui.theme.VictronSwitchRow
import com.galteBex.gxDisplay.ui.theme.victronColors
import com.galteBex.gxDisplay.ui.theme.victronDimens
import kotlin.jvm.internal.Ref
import kotlin.math.abs
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.mozilla.geckoview.GeckoSession
import org.mozilla.geckoview.GeckoView

/**
 * The handlers here all use the main looper, and the listener callbacks hop over with
 * runOnUiThread, so the recovery fields below are read and written from the UI thread.
 */
class MainActivity : ComponentActivity() {

    val TAG = "MainActivity"
    /**
     * The factory gives the model the Application, and viewModels keeps the same instance across
     * configuration changes, so discovery state outlives a recreated activity.
     */
    private val mDnsAsyncModel: mDnsAsync by viewModels {
        ViewModelProvider.AndroidViewModelFactory.getInstance(application)
    }
    /**
     * Assigned in onCreate. The wifi watchdog is registered before connectionManager exists, so
     * code that can run earlier checks ::connectionManager.isInitialized first.
     */
    internal lateinit var deviceRegistry: DeviceRegistry
    internal lateinit var vrmStore: VrmStore
    internal lateinit var connectionManager: ConnectionManager

    internal lateinit var kioskHelper: KioskHelper
    private lateinit var screenLockReceiver:ScreenLockReceiver
    private lateinit var mDevicePolicyManager: DevicePolicyManager
    private lateinit var mAdminComponentName: ComponentName
    /**
     * Replaced by recreateSession, so code must read this field each time rather than hold on to
     * an old session.
     */
    internal lateinit var geckoSession: GeckoSession
    /**
     * Acquired only on the device-owner path of onCreate.
     */
    private var wakeLock: PowerManager.WakeLock? = null
    /**
     * Acquired in onCreate in both modes; it is reference counted, so each acquire needs its own
     * release.
     */
    private var wifiWakeLock: WifiManager.MulticastLock? = null

    /**
     * Read by VCTheme on every recomposition; loaded in onCreate from ThemeMode.stored.
     */
    internal var themeMode = mutableStateOf(ThemeMode.Auto)
    /**
     * Set in onCreate and after the setup wizard from AutoUpdate.hasBeenAsked, so it stays true
     * until the user has been asked once.
     */
    internal var askAutoUpdate = mutableStateOf(false)
    // Tracker: page loaded in GeckoView
    internal var webLoaded = mutableStateOf(false)
    // True while a load failure is being shown.
    internal var webViewError = mutableStateOf(false)
    /**
     * Filled by the AndroidView factory. recreateSession attaches each new session to it, and
     * confirmBlankThenRecover treats null as a view that needs recovery.
     */
    internal val geckoViewState: MutableState<GeckoView?> = mutableStateOf(null)
    /**
     * Last non-blank URL reported by onPageStart. recreateSession clears it, so the next loadUrl
     * for the same address goes through loadUri rather than reload.
     */
    private var currentUrl = ""
    // The target currently being connected to, for display.
    internal val connectingTo: MutableState<Connecting?> = mutableStateOf(null)

    /**
     * Held in seconds (timeStampSeconds), not milliseconds, because it is compared with
     * geckoCrashInterval, which is 30 seconds.
     */
    private var lastGeckoCrash = 0L
    // PID of Gecko's ":gpu" process as last seen.
    private var lastGeckoGpuPid = 0
    /**
     * With maxGeckoRecoverRetries at 3, attempts 1 and 2 reload the session; the third within 30 s
     * of the one before ends the retries.
     */
    private var geckoCrashKillCounter = 0
    private val geckoCrashInterval = 30
    private val maxGeckoRecoverRetries = 3
    /**
     * 10 minutes, that is 600,000 ms between two recovery restarts.
     */
    private val recoveryRestartCooldownMs = 10 * 60 * 1000L
    /**
     * Set by the screen-off handler; screenLockedTimestamp is in epoch seconds and feeds
     * lockElapsedSeconds.
     */
    private var screenLocked = false
    private var screenLockedTimestamp = 0L

    // True if wifi has changed since rememberGoodWifi last stored an SSID.
    private var wifiChangedSinceRead = false

    // Steps through the saved networks while wifi stays down.
    private val wifiRecoveryHandler = Handler(Looper.getMainLooper())
    private var wifiWatchdogCallback: ConnectivityManager.NetworkCallback? = null
    /**
     * Both recovery runnables check this flag when they run, so stopWifiRecovery also stops a
     * runnable that fired after it.
     */
    private var wifiRecoveryRunning = false
    /**
     * Loaded lazily by wifiRecoveryStep at the start of each forced round, and cleared at the end
     * of a round so the saved list is read again.
     */
    private var wifiRecoveryCandidates: List<SavedWifiNetwork> = emptyList()
    /**
     * Index of the next candidate to force; wifiRecoveryStep post-increments it.
     */
    private var wifiRecoveryCandidateIndex = 0

    // Time the OS gets to pick a saved network itself before candidates are forced one by one.
    private val wifiNormalSelectionDelayMs = 20_000L
    // Wait per forced candidate before moving on to the next one.
    private val wifiCandidateDelayMs = 15_000L
    /**
     * Pause after every candidate has been forced once, before all are re-enabled and a new round
     * begins.
     */
    private val wifiRecoveryRoundDelayMs = 30_000L

    // Blank-view recovery. A blank GeckoView is allowed a short grace period to repaint on its own;
    // if it is still blank at the end of that period it is recovered.
    private val blankCheckHandler = Handler(Looper.getMainLooper())
    /**
     * Stops blank checks from stacking: scheduleBlankCheck posts only while no check is pending,
     * and the check clears the flag just before it runs.
     */
    private var blankCheckPending = false
    private var blankCheckReason = "unknown" // why a blank check was scheduled (for the recovery log)
    // Re-check interval while the screen is not interactive.
    private val blankRecoveryDelayMs = 3_000L
    /**
     * A loaded, visible page with no MQTT traffic for 2 minutes is recovered by checkMqttSilence.
     */
    private val mqttSilenceLimitMs = 120_000L
    /**
     * After a wake or a session recreation, silence is ignored for 30 s so the page can reconnect
     * first.
     */
    private val mqttGraceMs = 30_000L
    /**
     * Epoch milliseconds before which checkMqttSilence ignores silence; set by disarmMqttWatch.
     */
    private var mqttDisarmedUntil = 0L

    /**
     * Time of the last loadUrl request; onFirstComposite resets it to 0, so a nonzero value with
     * no page means the request painted nothing.
     */
    private var loadAskedAt = 0L
    /**
     * Set by onPageStart and reset to 0 by onPageStop and recreateSession; loadInFlight uses it.
     */
    private var loadStartedAt = 0L
    /**
     * A load that started more than 10 minutes ago no longer counts as in flight, even without
     * onPageStop.
     */
    private val loadPatienceMs = 600_000L
    /**
     * gpuWatch runs every 5 s, whether or not the screen is on.
     */
    private val gpuPollMs = 5_000L
    /**
     * Delay before the screen-off handler makes the Gecko session active a second time.
     */
    private val sessionReassertDelayMs = 2000L

    /**
     * Mirrors the "setInstallationSwipe" preference, so the swipe edge appears or disappears as
     * soon as the switch changes.
     */
    internal val installationSwipeEnabled = mutableStateOf(false)
    internal val installationPanelOpen = mutableStateOf(false)
    /**
     * Width of the right-edge swipe strip and the horizontal drag distance it needs before the
     * switcher opens, both in dp.
     */
    private val installationSwipeWidthDp = 48
    private val installationSwipeTravelDp = 48
    /**
     * Fraction of the screen height covered by the swipe strip.
     */
    private val GESTURE_BAND_FRACTION = 0.5f
    /**
     * Null hides the download indicator; a negative value shows an indeterminate bar.
     */
    internal val downloadPercent: MutableState<Int?> = mutableStateOf(null)
    /**
     * Keeps onCreate from launching the setup wizard a second time for this activity instance.
     */
    var isWizardLaunched = false
    /**
     * touchLockEngaged mirrors the stored setting; touchUnlockedForNow is cleared on screen off,
     * so the lock comes back when the display turns off.
     */
    internal val touchLockEngaged = mutableStateOf(false)
    internal val touchUnlockedForNow = mutableStateOf(false)
    /**
     * Set after a PIN is verified; the LaunchedEffect in setContent is keyed on it.
     */
    internal val touchUnlocking = mutableStateOf(false)
    /**
     * touchUnlockTaps downs within touchUnlockWindowMs ask for an unlock.
     */
    internal val touchUnlockTaps = 5
    internal val touchUnlockWindowMs = 3_000L
    internal val touchUnlockDelayMs = 1_000L
    /**
     * Acts only on RESULT_OK; any other result leaves the installation unchanged.
     */
    internal val startForResult = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        if (result.resultCode == Activity.RESULT_OK) {
            val intent = result.data
            // A null result intent or a missing extra becomes an empty string, so
            // applyInstallationChoice always gets non-null filters.
            val serialNumberFilter = intent?.getStringExtra("serialFilter").orEmpty()
            val ipFilter = intent?.getStringExtra("ipFilter").orEmpty()
            val portalIdFilter = intent?.getStringExtra("portalIdFilter").orEmpty()
            val res = "MDNSSERVICE CALLBACK onActivityResult: $serialNumberFilter, $ipFilter, $portalIdFilter"
            println(res)
            applyInstallationChoice(serialNumberFilter, ipFilter, portalIdFilter)
        }
    }

    /**
     * Runs on any result code, including a cancelled wizard, and re-reads the settings the wizard
     * may have stored.
     */
    private val startWizzardForResult = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        val prefs = getSharedPreferences("DeviceOwnerPrefs", Context.MODE_PRIVATE)
        // With a stored IP the address is handed over directly; without one the connection manager
        // works out the target itself.
        val ip = prefs.getString("cerboIP", null).orEmpty()
        refreshLocalIdentity()
        applyAutoUpdateSchedule(isAutoUpdateEnabled())
        // The wizard may have asked the auto-update question, so the prompt state is refreshed
        // here.
        askAutoUpdate.value = !AutoUpdate.hasBeenAsked(this)
        if (ip.isNotEmpty()) {
            setIp(ip)
        } else {
            connectionManager.onConfigurationChanged()
        }
    }

    // Let the OS choose among all saved networks first, then fall back to forcing candidates.
    private val wifiRecoveryStart = Runnable {
        // Checked again when the runnable fires: if wifi came back during the delay, recovery
        // stops instead.
        if (wifiRecoveryRunning && !kioskHelper.isWifiAssociated()) {
            // Gives the OS every saved network to choose from, then forces candidates only if that
            // has not worked after 20 s.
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
                // Loaded at the start of each forced round; the last good SSID and the configured
                // SSID are passed to getSavedWifiNetworks.
                if (wifiRecoveryCandidates.isEmpty()) {
                    val prefs = getSharedPreferences("DeviceOwnerPrefs", Context.MODE_PRIVATE)
                    wifiRecoveryCandidates = kioskHelper.getSavedWifiNetworks(
                        prefs.getString("lastGoodSsid", null),
                        prefs.getString("cerboWifiSSID", null)
                    )
                    wifiRecoveryCandidateIndex = 0
                }
                // Example with 3 candidates: steps force index 0, 1 and 2 at 15 s intervals; the
                // fourth step re-enables all networks, clears the list and waits 30 s before the
                // list is read again.
                if (wifiRecoveryCandidateIndex < wifiRecoveryCandidates.size) {
                    // Post-increment, so the index already points at the next candidate when this
                    // step reposts itself.
                    val network = wifiRecoveryCandidates[wifiRecoveryCandidateIndex++]
                    Log.d(TAG, "wifi recovery trying " + network.ssid)
                    kioskHelper.forceSavedWifiNetwork(network)
                    wifiRecoveryHandler.postDelayed(this, wifiCandidateDelayMs)
                    return
                }
                kioskHelper.enableAllSavedNetworks()
                wifiRecoveryCandidates = emptyList()
                wifiRecoveryCandidateIndex = 0
                wifiRecoveryHandler.postDelayed(this, wifiRecoveryRoundDelayMs)
                return
            }
            // Reached once wifi is associated or recovery has been stopped; resets the candidate
            // state as well.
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
            // Cleared before the capture so that a later repaint or wake event can arm a fresh
            // check.
            blankCheckPending = false
            confirmBlankThenRecover()
        }
    }

    // Polls the Gecko GPU process and MQTT activity while the screen is on.
    private val gpuWatch = object : Runnable {
        // Reposts itself on blankCheckHandler every 5 s; cancelBlankCheck removes only blankCheck,
        // so this poll runs until onDestroy removes it.
        override fun run() {
            val powerManager = getSystemService(Context.POWER_SERVICE) as PowerManager
            if (powerManager.isInteractive) {
                // The pid is sampled only while the screen is interactive, so a GPU process
                // replaced while the screen was off is noticed on the first poll after wake.
                val previousGpuPid = lastGeckoGpuPid
                updateGeckoGpuPid()
                // A change from 0 is only the first sighting and arms nothing. A change from a pid
                // to another pid, or to 0, arms a blank check, for example 4120 to 4388.
                if (previousGpuPid != 0 && lastGeckoGpuPid != previousGpuPid) {
                    Log.d("GeckoViewDebug", "GPU process was recreated, waiting for a repaint")
                    scheduleBlankCheck("gpu-changed")
                }
                checkMqttSilence()
            }
            blankCheckHandler.postDelayed(this, gpuPollMs)
        }
    }

    /**
     * Posted after a failed load so the connecting overlay stays up for 700 ms; onPageStart and
     * onPageStop remove it first.
     */
    private val clearConnecting = Runnable { connectingTo.value = null }
    private val connectingGraceMs = 700L
    /**
     * The connecting screen shows RETRY after 25 s on the same target.
     */
    private val connectingRetryAfterMs = 25_000L
    /**
     * The icon is rendered once at 180 px, then drawn at 72 dp.
     */
    private val connectingIconPx = 180
    private val connectingIconSizeDp = 72
    private val connectingBarWidthDp = 240

    /**
     * Example: a load started 5 minutes ago is in flight; one started 11 minutes ago is not, even
     * if onPageStop never came.
     */
    private fun loadInFlight(): Boolean =
        loadStartedAt != 0L && System.currentTimeMillis() - loadStartedAt < loadPatienceMs

    /**
     * Called with the result of the installation picker or the switcher.
     */
    internal fun applyInstallationChoice(
        serialFilter: String,
        ipFilter: String,
        portalIdFilter: String
    ) {
        // Called even with an empty IP. The choice's own portal ID is stored, also an empty one,
        // so that the identity of the GX at the chosen address is learnt afresh.
        connectionManager.onGxAddressFound(ipFilter, serialFilter)

        // The address goes to the connection manager first, then the portal ID is stored, then the
        // mDNS filter and SSDP details are refreshed from the stored values.
        vrmStore.portalId = portalIdFilter
        refreshLocalIdentity()
        // Runs in a coroutine; it may ask the GX at the stored IP for its portal ID, because the
        // one stored above may be empty.
        enrichPairedDeviceOverSsdp()

        // Without an IP, let the connection manager resolve the address itself.
        if (ipFilter.isEmpty()) {
            connectionManager.onConfigurationChanged()
        }
    }

    /**
     * If the screen has never been locked, the timestamp is 0, so this equals the current epoch
     * seconds.
     */
    val lockElapsedSeconds: Long
        get() = (System.currentTimeMillis() / 1000) - screenLockedTimestamp

    val timeStampSeconds: Long
        get() = System.currentTimeMillis() / 1000

    /**
     * Resuming counts as the screen coming on for the connection manager.
     */
    override fun onResume() {
        super.onResume()
        Log.d(TAG, "ONRESUME")
        if (::connectionManager.isInitialized) connectionManager.onScreenOn()
    }

    override fun onPause() {
        super.onPause()
        Log.d(TAG, "ONPAUSE")
        // Leaves the session active only on external power; on battery Gecko is allowed to pause.
        keepGeckoSessionActive()
    }
    override fun onStop() {
        super.onStop()
        Log.d(TAG, "ONSTOP")
        keepGeckoSessionActive()
    }

    /**
     * Stops every loop this activity started: connection checks, blank checks, the GPU poll, wifi
     * recovery, the screen receiver and the wifi callback.
     */
    override fun onDestroy() {
        super.onDestroy()
        if (::connectionManager.isInitialized) connectionManager.stop()
        cancelBlankCheck()
        blankCheckHandler.removeCallbacks(gpuWatch)
        stopWifiRecovery()
        unregisterReceiver(screenLockReceiver)
        wifiWatchdogCallback?.let {
            // A failure to unregister is only logged, so the rest of the teardown is not affected.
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
        // Only the load flag survives recreation; while it is true, createGeckoView skips its own
        // initial loadUri.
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
    @android.annotation.SuppressLint("NewApi")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // With no saved state, the current value stays as it is.
        webLoaded.value = savedInstanceState?.getBoolean("webLoaded") ?: webLoaded.value
        // Read before setContent so the first frame already reflects the stored touch lock and
        // swipe settings.
        touchLockEngaged.value = isTouchLockEnabled()
        installationSwipeEnabled.value = isInstallationSwipeEnabled()
        // Clears any temporary unlock, so touch stays locked until the taps and PIN are done again
        // after the display comes back.
        val screenOff: () -> Unit = {
            Log.d("ScreenLock", "Screen Locked")
            touchUnlockedForNow.value = false
            touchUnlocking.value = false
            screenLocked = true
            screenLockedTimestamp = System.currentTimeMillis() / 1000
            keepGeckoSessionActive()
            // Assert the session once more after a short delay.
            Handler(Looper.getMainLooper()).postDelayed({ keepGeckoSessionActive() }, sessionReassertDelayMs)
        }
        // After wake, a blank check confirms the page repainted, and MQTT silence is ignored for
        // 30 s while it reconnects.
        val screenUnlocked: () -> Unit = {
            Log.d("ScreenLock", "Screen Unlocked")
            if (::connectionManager.isInitialized) {
                connectionManager.onScreenOn()
            }
            scheduleBlankCheck("wake")
            disarmMqttWatch()
        }
        // The receiver calls these two lambdas for the screen actions in the filter below.
        screenLockReceiver = ScreenLockReceiver(onScreenOff = screenOff, onScreenOn = screenUnlocked)

        val filter = IntentFilter()
        filter.addAction(Intent.ACTION_SCREEN_OFF)
        filter.addAction(Intent.ACTION_SCREEN_ON)
        filter.addAction(Intent.ACTION_USER_PRESENT)

        // Unregistered in onDestroy.
        registerReceiver(screenLockReceiver, filter)
        // Android drops multicast packets unless a MulticastLock is held, and the mDNS and SSDP
        // discovery used here depend on multicast.
        acquireMulticastLock()

        mAdminComponentName = DeviceOwnerReceiver.getComponentName(this)
        mDevicePolicyManager = getSystemService(DEVICE_POLICY_SERVICE) as DevicePolicyManager

        kioskHelper = KioskHelper(this)

        // Registered this early so wifi recovery starts before anything needs the network.
        startWifiWatchdog()

        // Device owner status decides every kiosk feature below; without it only the
        // write-settings permission is requested.
        val isAdmin = isAdmin()
        if(isAdmin) {
            // Device-owner path: home app, permissions, no keyguard, lock task, a partial wake
            // lock, no status bar and a foreground service.
            kioskHelper.setupAsLauncher()
            kioskHelper.setPermisions()
            setKeyGuardEnabled(false)
            setLockTask(true, isAdmin)
            acquireWakeLock()
            mDevicePolicyManager.setStatusBarDisabled(mAdminComponentName, true)
            val foregroundServiceIntent = Intent(this, WakeUpForegroundService::class.java)
            ContextCompat.startForegroundService(this, foregroundServiceIntent)
            // setShowWhenLocked exists from API 27; older versions use the window flags instead.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
                setShowWhenLocked(true)
            } else {
                // Fallback for older versions
                @Suppress("DEPRECATION")
                window.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON)
                @Suppress("DEPRECATION")
                window.addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD)
            }
        } else {
            // Needed by setAutorotate, which writes the system rotation setting only when
            // Settings.System.canWrite allows it.
            requestWriteSettingsPermission(this)
        }

        val prefs = getSharedPreferences("DeviceOwnerPrefs", Context.MODE_PRIVATE)
        val configuredIP = prefs.getString("cerboIP", null) ?: ""
        val configuredSerial = prefs.getString("cerboSERIAL", null) ?: ""

        val configuredWifiSSID = prefs.getString("cerboWifiSSID", null) ?: ""
        val configuredWifiPassword = prefs.getString("cerboWifiPassword", null) ?: ""
        val isFirstExecution = prefs.getBoolean("firstExecution", true)

        // The flag is cleared before the wifi join is tried, so the join is tried only on the
        // first start, even if it throws.
        if (isFirstExecution) {
            prefs.edit().putBoolean("firstExecution", false)
                .putBoolean("displaySetupPending", true)
                .apply()
            if (isAdmin) {
                try {
                    // Both the SSID and the password must be stored for the join to be tried.
                    if (configuredWifiSSID.isNotEmpty() && configuredWifiPassword.isNotEmpty()) {
                        kioskHelper.connectToCerboWifi(configuredWifiSSID, configuredWifiPassword)
                    }
                } catch (e: Exception) {
                    Log.e(TAG, "Error joining the configured Wi-Fi", e)
                }
            }
        }

        // Retried on every start until the display setup has been applied.
        if (isAdmin && prefs.getBoolean("displaySetupPending", false)) {
            try {
                // Only a true result clears the pending flag; false or an exception leaves it set
                // for the next start.
                val applied = kioskHelper.setupDisplay()
                if (applied) {
                    prefs.edit().putBoolean("displaySetupPending", false).apply()
                    Log.d(TAG, "Display timeout configured")
                } else {
                    Log.w(TAG, "Display timeout not applied, retrying on the next start")
                }
            } catch (e: Exception) {
                Log.e(TAG, "Error setting up display", e)
            }
        }

        // Reapplies the stored display settings, which also writes them back to the preferences.
        setKeepScreenOn(isKeepScreenOnEnabled())
        setAutorotate(isAutorotateEnabled())
        applyAutoUpdateSchedule(isAutoUpdateEnabled())
        askAutoUpdate.value = !AutoUpdate.hasBeenAsked(this)

        // Register update callback that shows an alert when an update is available.
        GlobalListenerRegistry.addUpdateListener { updateInfo ->
            runOnUiThread {
                System.out.println("UpdateWorker updateAvailable ${updateInfo.version}")
                if (isAdmin) {
                    AndroidAlertDialog.Builder(this)
                        .setTitle("Update Available")
                        .setMessage("A new version (${updateInfo.version}) is available. Do you want to install it?")
                        .setPositiveButton("Install") { _, _ ->
                            val data: Data = Data.Builder().apply {
                                putString("apkUrl", updateInfo.apkUrl)
                            }.build()

                            val downloadWork = OneTimeWorkRequest.Builder(UpdateWorker::class.java)
                                .setInputData(data)
                                .build()

                            WorkManager.getInstance(this).enqueue(downloadWork)
                        }
                        .setNegativeButton("Cancel", null)
                        .create()
                        .show()
                } else {
                    AndroidAlertDialog.Builder(this)
                        .setTitle("Update Available")
                        .setMessage("A new version (${updateInfo.version}) is available. Do you want to download it?")
                        .setPositiveButton("Download") { _, _ ->
                            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(updateInfo.apkUrl))
                            startActivity(intent)
                        }
                        .setNegativeButton("Cancel", null)
                        .create()
                        .show()
                }
            }
        }

        // Register installation callback that shows a Toast message with the result.
        GlobalListenerRegistry.addInstallationListener { success, error ->
            runOnUiThread {
                // A blank error counts as no error, so the toast falls back to the generic text.
                var error_nullable: String? = error
                if (error_nullable != null)
                    if (error_nullable.isBlank())
                        error_nullable = null
                // Any install result hides the download indicator.
                downloadPercent.value = null
                if (success) {
                    System.out.println("UpdateWorker INSTALLED SUCCESSFULLY INSTALLATION LISTENER")
                    Toast.makeText(this, "Update installed successfully!", Toast.LENGTH_LONG).show()
                } else {
                    val msg = if(error_nullable == null) "Update install error!" else "Update install error: $error_nullable"
                    Toast.makeText(this, msg, Toast.LENGTH_LONG).show()
                }
            }
        }

        // Each progress value is pushed into downloadPercent, which drives DownloadProgressBar.
        GlobalListenerRegistry.addDownloadProgressListener { percent ->
            runOnUiThread { downloadPercent.value = percent }
        }

        GlobalListenerRegistry.addDownloadListener { success, error ->
            runOnUiThread {
                downloadPercent.value = null
                if (success) {
                    System.out.println("UpdateWorker DOWNLOADED SUCCESSFULLY ")
                    Toast.makeText(this, "Update downloaded successfully!", Toast.LENGTH_LONG).show()
                } else {
                    System.out.println("UpdateWorker INSTALL ERROR DOWNLOAD LISTENER")
                    Toast.makeText(this, "Update download error!", Toast.LENGTH_LONG).show()
                }
            }
        }

        UpdateWorker.reconcilePendingUpdate(this)

        // Register a callback that shows a Toast when no update is available.
        GlobalListenerRegistry.addNoUpdateListener {
            runOnUiThread {
                Log.d("MainActivity", "No updates available.")
                Toast.makeText(this, "No updates available.", Toast.LENGTH_LONG).show()
            }
        }

        // Created before vrmStore and the connection manager, but it loads nothing until one of
        // them asks for a URL.
        geckoSession = createGeckoSession(this)
        // Starts the 5 s GPU and MQTT poll.
        blankCheckHandler.postDelayed(gpuWatch, gpuPollMs)

        vrmStore = VrmStore(this)
        deviceRegistry = DeviceRegistry(this)
        themeMode.value = ThemeMode.stored(this)
        // Applied before the connection manager starts, so the first page load already gets the
        // stored theme.
        GeckoSingleton.applyColorScheme(this, themeMode.value)
        // loadUrl picks one way to load, in order: recreate after a load that left no page,
        // recreate while the error screen is up, reload if already at that URL, otherwise loadUri.
        connectionManager = ConnectionManager(
            context = this,
            scope = lifecycleScope,
            loadUrl = { url ->
                Log.d(TAG, "loading ${if (url.startsWith("https://vrm.") || url.startsWith(FixedHosts.url("https://vrm.galtebex.com"))) "the VRM console" else url}")
                connectingTo.value = describeTarget(url)
                // An earlier load produced no page and nothing is loading: start over with a new session.
                val recreate = loadAskedAt != 0L && !webLoaded.value && !loadInFlight()
                loadAskedAt = System.currentTimeMillis()
                when {
                    recreate -> {
                        Log.d(TAG, "the last load produced no page, recreating the session")
                        recreateSessionFor(url)
                    }
                    webViewError.value -> {
                        Log.d(TAG, "the error screen is up, recreating the session")
                        recreateSessionFor(url)
                    }
                    // currentUrl is cleared by recreateSession, so this reload branch is used only
                    // while the same session is still showing that address.
                    url == currentUrl -> {
                        Log.d(TAG, "already at that address, reloading it")
                        geckoSession.reload()
                    }
                    else -> geckoSession.loadUri(url)
                }
            },
            sightingsAt = { ip ->
                val now = System.currentTimeMillis()
                (mDnsAsyncModel.devices.value ?: emptyList())
                    .filter { it.ipAddress == ip && it.serial.isNotEmpty() }
                    .map { Sighting(it.serial, now - it.resolvedAtMs) }
            },
            pageShowing = { webLoaded.value && !webViewError.value },
            loadInFlight = { loadInFlight() },
        ).also {
            // Started only after construction, so its callbacks can rely on the fields assigned
            // above.
            it.start()
        }
        enrichPairedDeviceOverSsdp()
        // The filter starts from the configured serial and IP; refreshLocalIdentity updates it
        // later from the preferences.
        mDnsAsyncModel.setSerialFilter(configuredSerial, configuredIP)

        mDnsAsyncModel.deviceStatus.observe(this) { status: String? ->
            status?.let {
                System.out.println("MDNSSERVICE CALLBACK device available with status: $it")
            } ?: System.out.println("MDNSSERVICE CALLBACK device not available")
        }

        mDnsAsyncModel.ipChangedEvent.observe(this) { event ->
            val (serial, newIp) = event ?: return@observe
            System.out.println("MDNSSERVICE CALLBACK IP Changed for serial: $serial, new IP: $newIp")
            connectionManager.onGxAddressFound(newIp, serial)
        }

        mDnsAsyncModel.discoverVictronDevices()

        System.out.println("MDNSSERVICE START MAIN ACTIVITY: ${mDnsAsyncModel}")

        setContent {

            val drawerState = rememberDrawerState(DrawerValue.Closed)
            val scope = rememberCoroutineScope()
            val scope2 = rememberCoroutineScope()
            val isScrolling = remember { mutableStateOf(false) }
            val scrollingOffset = remember { mutableStateOf(false) }
            // Keyed on touchUnlocking, so it runs at the first composition and again each time the
            // flag changes.
            LaunchedEffect(key1 = touchUnlocking.value) {
                touchUnlockAfterDelay(this@MainActivity)
            }

            val pinManager = remember { PinManager(this) }
            val showBattery = remember { mutableStateOf(getShowBatteryPreference(this)) }
            val touchStartRawX = intArrayOf(0)

            // themeMode is read here, so changing it recomposes the whole screen with the new
            // theme.
            VCTheme(themeMode.value) {
            screenContent(drawerState, this, pinManager, scope, touchStartRawX, configuredSerial,
                configuredIP, showBattery, scrollingOffset, isScrolling, scope2)
            }

        }

        // Only when no wifi is configured. No IP, no serial and no usable VRM setup opens the
        // wizard. A VRM setup alone calls setIp with the empty IP. A stored IP or serial calls
        // setIp with the stored IP, which is still empty when only a serial is stored.
        if (configuredWifiSSID == "" && configuredWifiPassword == "") {
            if (configuredIP == "" && configuredSerial == "") {
                if (!vrmStore.isConfigured()) {
                    if (!isWizardLaunched) {
                        val intent = Intent(this, SetupWizard::class.java)
                        startWizzardForResult.launch(intent)
                        isWizardLaunched = true
                    }
                } else {
                    setIp(configuredIP)
                }
            } else {
                setIp(configuredIP)
            }
        }

        // Enable immersive full-screen mode.
        setImmersiveMode(true)
    }

    /**
     * The root composable: the settings drawer over the main content, and the dialogs they raise.
     * Without a stored PIN the corner hold and the touch unlock need no check.
     */
    @Composable
    fun screenContent(
        drawerState: DrawerState,
        activity: MainActivity,
        pinManager: PinManager,
        scope: CoroutineScope,
        touchStartRawX: IntArray,
        cerboSerial: String,
        cerboIp: String,
        showBattery: MutableState<Boolean>,
        scrollingOffset: MutableState<Boolean>,
        isScrolling: MutableState<Boolean>,
        scope2: CoroutineScope,
    ) {
        // Dialog flags live in composition state, so they reset when the activity is recreated.
        val showVerifyPinDialog = remember { mutableStateOf(false) }
        val showTouchUnlockPin = remember { mutableStateOf(false) }
        val counter = remember { Ref.IntRef() }
        // The drawer and the main content share drawerState; the main content raises the PIN
        // dialogs through the two flags above.
        ModalNavigationDrawer(
            drawerContent = { DrawerSheetContent(activity, scope, drawerState, counter, cerboSerial, cerboIp, showBattery)() },
            drawerState = drawerState,
            // The drawer opens only through the corner hold; a swipe may close it.
            gesturesEnabled = drawerState.isOpen,
        ) {
            MainActivityContent(activity, pinManager, showTouchUnlockPin, showVerifyPinDialog, showBattery)()
        }
        // Drawn after the drawer, so the switcher covers both the drawer and the content.
        if (installationPanelOpen.value) {
            InstallationSwitcherHost(onClose = { installationPanelOpen.value = false })
        }
        if (showVerifyPinDialog.value) {
            // Without a stored PIN, the drawer opens at once; the LaunchedEffect below runs once
            // while this branch stays composed.
            if (pinManager.isPinSet()) {
                VerifyPinDialog(
                    pinManager = pinManager,
                    onDismiss = { showVerifyPinDialog.value = false },
                    onSuccess = { scope.launch { openDrawerAndHidePin(drawerState, showVerifyPinDialog) } },
                )
            } else {
                LaunchedEffect(Unit) { openDrawerAndHidePin(drawerState, showVerifyPinDialog) }
            }
        }
        // A correct PIN only starts the unlock; the LaunchedEffect keyed on touchUnlocking does
        // the rest.
        if (showTouchUnlockPin.value) {
            VerifyPinDialog(
                pinManager = pinManager,
                onDismiss = { showTouchUnlockPin.value = false },
                onSuccess = {
                    showTouchUnlockPin.value = false
                    touchUnlocking.value = true
                },
            )
        }
    }

    private fun startWifiWatchdog() {
        // Begin working on recovery immediately: onLost below only fires on a
        // transition away from a connected network, never for one that was
        // already down when the watchdog started.
        beginWifiRecovery()

        // The request covers any network with wifi transport.
        val cm = getSystemService(CONNECTIVITY_SERVICE) as ConnectivityManager
        val request = NetworkRequest.Builder()
            .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
            .build()
        // Only triggers recovery; the rejoining itself is done by the recovery steps.
        val callback = object : ConnectivityManager.NetworkCallback() {
            override fun onLost(network: Network) {
                Log.d(TAG, "wifi lost, trying to get back on a saved network")
                // The 5 s delay lets the OS try to rejoin before recovery starts;
                // beginWifiRecovery first cancels any earlier start or step.
                beginWifiRecovery(initialDelayMs = 5000L)
            }

            override fun onAvailable(network: Network) {
                // Lets rememberGoodWifi store the SSID after the next successful page load on this
                // network.
                wifiChangedSinceRead = true
                // Confirm a second later that wifi is associated before stopping recovery.
                wifiRecoveryHandler.postDelayed({
                    if (kioskHelper.isWifiAssociated()) {
                        stopWifiRecovery()
                    }
                }, 1000L)
                // This callback can fire before onCreate has assigned connectionManager.
                if (this@MainActivity::connectionManager.isInitialized) {
                    connectionManager.checkNow()
                }
            }
        }
        wifiWatchdogCallback = callback
        try {
            // On failure the callback is dropped, so onDestroy has nothing to unregister.
            cm.registerNetworkCallback(request, callback)
        } catch (e: Exception) {
            // A rejected registration must not crash the kiosk.
            Log.e(TAG, "could not register the wifi watchdog", e)
            wifiWatchdogCallback = null
        }
    }

    /**
     * The default delay of 0 is used at startup; onLost passes 5 s.
     */
    private fun beginWifiRecovery(initialDelayMs: Long = 0L) {
        // Cancel any pending start/step before scheduling a fresh start.
        wifiRecoveryHandler.removeCallbacks(wifiRecoveryStart)
        wifiRecoveryHandler.removeCallbacks(wifiRecoveryStep)
        // A fresh round reads the saved networks again, in case they changed since the last one.
        wifiRecoveryCandidates = emptyList()
        wifiRecoveryCandidateIndex = 0
        wifiRecoveryRunning = true
        wifiRecoveryHandler.postDelayed(wifiRecoveryStart, initialDelayMs)
    }

    private fun stopWifiRecovery() {
        // Clearing the flag comes first, so a runnable already running sees recovery as stopped.
        wifiRecoveryRunning = false
        wifiRecoveryHandler.removeCallbacks(wifiRecoveryStart)
        wifiRecoveryHandler.removeCallbacks(wifiRecoveryStep)
        wifiRecoveryCandidates = emptyList()
        wifiRecoveryCandidateIndex = 0
    }

    /**
     * Stores the SSID of the current Wi-Fi network as the last good one.
     */
    private fun rememberGoodWifi() {
        // Nothing to do unless wifi has changed since the last remember.
        if (!wifiChangedSinceRead) return
        // Android reports SSIDs in quotes and returns "<unknown ssid>" when it cannot name the
        // network. In that case, or when the name is empty, this returns early and leaves the flag
        // set, so the next successful load tries again.
        val ssid = kioskHelper.getConnectedWifiSsid()?.removePrefix("\"")?.removeSuffix("\"")
            ?.takeIf { it.isNotEmpty() && it != "<unknown ssid>" } ?: return
        // Cleared only once a real SSID is about to be stored.
        wifiChangedSinceRead = false
        getSharedPreferences("DeviceOwnerPrefs", MODE_PRIVATE).edit().putString("lastGoodSsid", ssid).apply()
    }

    /**
     * Allows a recovery restart only when the app is device owner, and at most once
     * per [recoveryRestartCooldownMs].
     */
    private fun shouldRestartForRecovery(): Boolean {
        // A non-owner app is never restarted; handleCrashOrKill shows the error screen instead.
        if (!isAdmin()) return false

        val prefs = getSharedPreferences("DeviceOwnerPrefs", MODE_PRIVATE)
        val now = System.currentTimeMillis()
        val lastRestart = prefs.getLong("lastRecoveryRestart", 0L)

        // Example: a restart 4 minutes ago gives 240,000 ms, below 600,000, so no restart; one 11
        // minutes ago allows it.
        val elapsed = now - lastRestart
        if (elapsed < recoveryRestartCooldownMs) {
            Log.d("GeckoViewDebug", "restarted ${elapsed / 1000}s ago, not again")
            return false
        }

        // Recorded before the restart happens — this write is the thing that stops a
        // second restart from firing.
        prefs.edit().putLong("lastRecoveryRestart", now).commit()
        return true
    }

    fun restartApp() {
        // Finishes every activity of this task, then ends the process.
        finishAffinity();
        android.os.Process.killProcess(android.os.Process.myPid());
        System.exit(0)
    }

    fun setIp(newIp: String) {
        // Passes only the IP; no serial goes with it.
        connectionManager.onGxAddressFound(newIp);
    }

    /**
     * Empty when no custom URL is stored.
     */
    internal fun storedLocalUrl(): String = getSharedPreferences("DeviceOwnerPrefs", MODE_PRIVATE)
        .getString("cerboURL", null) ?: ""

    fun setUrl(newUrl: String) {
        Log.d(TAG, "setUrl: New URL: $newUrl")
        // Stored before the connection manager is told, so it reads the new value.
        getSharedPreferences("DeviceOwnerPrefs", MODE_PRIVATE).edit().putString("cerboURL", newUrl).apply()
        connectionManager.onLocalUrlChanged();
    }

    /** Names the paired installation and how it is reached, e.g. "name  ·  local + VRM". */
    internal fun describePairedInstallation(): String {
        val prefs = getSharedPreferences("DeviceOwnerPrefs", MODE_PRIVATE)
        val address = prefs.getString("cerboIP", null) ?: ""
        // Site name first, then device name, then machine serial; the first non-empty one wins.
        val name = vrmStore.siteName.ifEmpty { vrmStore.deviceName }
            .ifEmpty { vrmStore.machineSerial() }

        // Example: IP stored and VRM usable gives "local + VRM"; neither gives an empty string,
        // and then the name alone is returned.
        val methods = listOfNotNull(
            if (address.isNotEmpty()) "local" else null,
            if (vrmStore.isUsable()) "VRM" else null,
        ).joinToString(" + ")

        return when {
            // With no name, this text is returned even if an address or VRM is set.
            name.isEmpty() -> "None chosen yet"
            methods.isEmpty() -> name
            else -> "$name  ·  $methods"
        }
    }

    /**
     * Label/value pairs for what is known about the paired device, skipping empty values.
     */
    internal fun deviceDetails(): List<Pair<String, String>> {
        val prefs = getSharedPreferences("DeviceOwnerPrefs", MODE_PRIVATE)
        // Rows come in a fixed order: Serial, Portal id, Venus, Address; any empty value has no
        // row.
        return buildList {
            vrmStore.machineSerial().takeIf { it.isNotEmpty() }
                ?.let { add("Serial" to it) }
            vrmStore.portalId.takeIf { it.isNotEmpty() }
                ?.let { add("Portal id" to it) }
            vrmStore.venusVersion.takeIf { it.isNotEmpty() }
                ?.let { add("Venus" to it) }
            prefs.getString("cerboIP", null)?.takeIf { it.isNotEmpty() }
                ?.let { add("Address" to it) }
        }
    }

    /**
     * Fills in the paired GX's portal id over HTTP when it is missing, then looks
     * for the paired GX over SSDP and stores what it reports.
     */
    private fun enrichPairedDeviceOverSsdp() {
        // Runs in lifecycleScope, so it is cancelled when the activity is destroyed.
        lifecycleScope.launch {
            val prefs = getSharedPreferences("DeviceOwnerPrefs", MODE_PRIVATE)
            val ip = prefs.getString("cerboIP", null) ?: ""
            val pairedSerial = prefs.getString("cerboSERIAL", null) ?: ""

            // Ask the GX itself for its portal id when none is stored.
            var portalId = vrmStore.portalId
            // Asked only when no portal ID is stored and an IP is known; a null answer leaves the
            // store unchanged.
            if (portalId.isEmpty() && ip.isNotEmpty()) {
                connectionManager.portalIdOverHttp(ip)?.let {
                    Log.d(TAG, "the GX at $ip says its portal id is $it")
                    vrmStore.portalId = it
                    portalId = it
                    // Recorded under the stored serial, which may be empty.
                    deviceRegistry.remember(pairedSerial, it, source = IdentitySource.LOCAL)
                }
            }

            val found = SsdpDiscovery.discover()
            // Every SSDP device is recorded in the registry, not only the paired one.
            for (device in found) {
                deviceRegistry.remember(
                    device.serial, device.portalId, device.friendlyName, source = IdentitySource.LOCAL
                )
            }

            if (found.isEmpty()) {
                Log.d(TAG, "SSDP found nothing; mDNS remains the only source")
                return@launch
            }

            // Match by portal id, then by address, then by serial.
            val mine = found.firstOrNull { it.portalId.equals(portalId, ignoreCase = true) }
                ?: found.firstOrNull { ip.isNotEmpty() && it.ipAddress == ip }
                ?: found.firstOrNull { pairedSerial.isNotEmpty() && it.serial.equals(pairedSerial, ignoreCase = true) }
                ?: return@launch

            Log.d(TAG, "SSDP: ${mine.displayName()} at ${mine.ipAddress}, portal id ${mine.portalId}, " +
                "${mine.venusVersion}")
            // Only the matched device's report is stored in vrmStore.
            vrmStore.rememberSsdp(mine)

            // Refreshes the mDNS filter afterwards from the stored serial and IP.
            refreshLocalIdentity()
        }
    }

    private fun refreshLocalIdentity() {
        val prefs = getSharedPreferences("DeviceOwnerPrefs", MODE_PRIVATE)
        val serial = prefs.getString("cerboSERIAL", null) ?: ""
        val ip = prefs.getString("cerboIP", null) ?: ""
        // The filter always takes the current stored serial and IP, so a changed pairing changes
        // what mDNS matches.
        mDnsAsyncModel.setSerialFilter(serial, ip)
    }

    /**
     * What we are about to talk to: the VRM site or the local GX.
     */
    private fun describeTarget(url: String): Connecting {
        // Also where the fixed-hosts setting points the VRM console elsewhere.
        if (url.startsWith("https://vrm.") || url.startsWith(FixedHosts.url("https://vrm.galtebex.com"))) {
            // The detail is the VRM site name, which may be empty; the connecting screen then
            // shows no second line.
            return Connecting(true, vrmStore.siteName)
        }
        // Example: with no device name and a stored IP, the detail is the IP; with neither, it is
        // empty.
        val gx = vrmStore.deviceName
            .ifEmpty { getSharedPreferences("DeviceOwnerPrefs", MODE_PRIVATE).getString("cerboIP", null) ?: "" }
        return Connecting(false, gx)
    }

    private fun isAdmin(): Boolean {
        // True only when this package is the device owner.
        return mDevicePolicyManager.isDeviceOwnerApp(packageName)
    }

    private fun acquireWakeLock() {
        val powerManager = getSystemService(POWER_SERVICE) as PowerManager
        // A partial wake lock keeps the CPU running but not the screen.
        wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "MyApp::MyWakeLockTag")
        wakeLock?.acquire()
    }

    private fun acquireMulticastLock() {
        val wifi = applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
        wifiWakeLock = wifi.createMulticastLock("GxDisplay::WifiLock")

        // Reference counted: each acquire needs a matching release.
        wifiWakeLock?.setReferenceCounted(true)
        wifiWakeLock?.acquire()
    }

    private fun releaseWakeLock() {
        wakeLock?.release()
    }


    private fun setLockTask(start: Boolean, isDO: Boolean) {
        if (isDO)
            // Sets which packages may run in lock task mode; stopping sets an empty list.
            mDevicePolicyManager.setLockTaskPackages(
                mAdminComponentName, if (start)
                    arrayOf(packageName, "com.android.settings", "dev.example.wifiwizard")
                else
                    arrayOf()
            )
        if (start) {
            // Lock task features are available from API 28. Only the global actions dialog is
            // enabled, so other lock task features stay off.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P)
                mDevicePolicyManager.setLockTaskFeatures(mAdminComponentName, DevicePolicyManager.LOCK_TASK_FEATURE_GLOBAL_ACTIONS)
            startLockTask()
        } else {
            stopLockTask()
        }
    }

    private fun setKeyGuardEnabled( enable: Boolean) {
        // The keyguard is disabled when enable is false, so the inverted flag keeps the method
        // name meaning what it says.
        mDevicePolicyManager.setKeyguardDisabled(mAdminComponentName, !enable)
    }

    private fun setImmersiveMode(enable: Boolean) {
        if (enable) {
            val decorView = window.decorView.rootView
            // The window draws its own bar backgrounds, made transparent, and lays out behind the
            // bars.
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            window.statusBarColor = AndroidColor.TRANSPARENT
            window.navigationBarColor = AndroidColor.TRANSPARENT
            WindowCompat.getInsetsController(window, decorView).isAppearanceLightStatusBars = false
            WindowCompat.getInsetsController(window, decorView).isAppearanceLightNavigationBars = false
            WindowCompat.setDecorFitsSystemWindows(window, false)
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
                window.isNavigationBarContrastEnforced = false
            }
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R) {
                // From API 30 the bars are hidden and come back only for a short time after a
                // swipe.
                window.insetsController?.let {
                    it.hide(WindowInsets.Type.systemBars())
                    it.systemBarsBehavior = WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
                }
                // Hides the bars again whenever insets report them visible, so they never stay on
                // screen.
                ViewCompat.setOnApplyWindowInsetsListener(decorView) { v, insets ->
                    if (insets.isVisible(WindowInsetsCompat.Type.systemBars())) {
                        WindowCompat.getInsetsController(window, v).hide(WindowInsetsCompat.Type.systemBars())
                    }
                    insets
                }
            } else {
                @Suppress("DEPRECATION")
                window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
                @Suppress("DEPRECATION")
                window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_IMMERSIVE or
                        View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
                        View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                        View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                        View.SYSTEM_UI_FLAG_FULLSCREEN or
                        View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
                        View.SYSTEM_UI_FLAG_LOW_PROFILE


                @Suppress("DEPRECATION")
                window.decorView.setOnSystemUiVisibilityChangeListener { visibility ->
                    // Detect when the system UI is shown
                    if ((visibility and View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
                        // immersive mode is off. Back to normal mode
                        setImmersiveMode(true)
                    }
                }
            }
        } else {
            // Turning immersive mode off shows the bars again but leaves the layout flags, so
            // content still lays out behind them.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R) {
                window.insetsController?.let {
                    it.show(WindowInsets.Type.systemBars())
                }
            } else {
                @Suppress("DEPRECATION")
                window.decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        or View.SYSTEM_UI_FLAG_LAYOUT_STABLE)
            }
        }
    }

    fun setKeepScreenOn(onOff: Boolean) {
        // The window flag keeps the screen on only while this activity is visible.
        if (onOff) {
            window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        } else {
            window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        }
        val sharedPref = getSharedPreferences("DeviceOwnerPrefs", Context.MODE_PRIVATE)
        with(sharedPref.edit()) {
            putBoolean("setKeepScreenOn", onOff)
            // commit writes synchronously, so the setting is on disk when this returns.
            commit()
        }
    }

    fun setAutorotate(onOff: Boolean) {
        if (onOff) {
            // The system rotation setting is written only if this app may write settings; the
            // activity orientation is set either way.
            if (Settings.System.canWrite(this))
                Settings.System.putInt(contentResolver, Settings.System.ACCELEROMETER_ROTATION, 1)
            // Autorotate follows the sensor in all four orientations; without it the activity
            // stays in landscape.
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR)
        } else {
            if (Settings.System.canWrite(this))
                Settings.System.putInt(this.contentResolver, Settings.System.ACCELEROMETER_ROTATION, 0)
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE)
        }
        val sharedPref = getSharedPreferences("DeviceOwnerPrefs", Context.MODE_PRIVATE)
        with(sharedPref.edit()) {
            putBoolean("setAutorotate", onOff)
            commit()
        }
        val autorotateSetting = sharedPref.getBoolean("DeviceOwnerPrefs", false)
        Log.e(TAG, "SET autorotateSetting SETTING $autorotateSetting$onOff")
    }

    fun requestWriteSettingsPermission(activity: Activity) {
        // Opens the system page for this package only when the permission is missing.
        if (!Settings.System.canWrite(activity)) {
            val intent = Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS)
            intent.data = Uri.parse("package:${activity.packageName}")
            activity.startActivity(intent)
        }
    }

    fun isAutorotateEnabled(): Boolean {
        val autorotateSetting = getSharedPreferences("DeviceOwnerPrefs", Context.MODE_PRIVATE)
        // Defaults to off, so the activity starts in landscape until the setting is turned on.
        return autorotateSetting.getBoolean("setAutorotate", false)
    }

    fun isInstallationSwipeEnabled(): Boolean {
        val prefs = getSharedPreferences("DeviceOwnerPrefs", Context.MODE_PRIVATE)
        return prefs.getBoolean("setInstallationSwipe", false)
    }

    fun setInstallationSwipe(onOff: Boolean) {
        // The state changes first so the swipe edge responds at once; the core-ktx edit with
        // commit = true then writes synchronously.
        installationSwipeEnabled.value = onOff
        getSharedPreferences("DeviceOwnerPrefs", Context.MODE_PRIVATE)
            .edit(commit = true) { putBoolean("setInstallationSwipe", onOff) }
    }

    fun isTouchLockEnabled(): Boolean {
        val touchLockSetting = getSharedPreferences("DeviceOwnerPrefs", Context.MODE_PRIVATE)
        return touchLockSetting.getBoolean("setTouchLock", false)
    }

    fun setTouchLock(onOff: Boolean) {
        // Both turning the lock on and off clear any temporary unlock and any unlock in progress.
        touchLockEngaged.value = onOff
        touchUnlockedForNow.value = false
        touchUnlocking.value = false
        with(
            getSharedPreferences("DeviceOwnerPrefs", Context.MODE_PRIVATE)
                .edit()
        ) {
            putBoolean("setTouchLock", onOff)
            commit()
        }
    }

    fun isKeepScreenOnEnabled(): Boolean {
        val keepScreenOnSetting = getSharedPreferences("DeviceOwnerPrefs", Context.MODE_PRIVATE)
        return keepScreenOnSetting.getBoolean("setKeepScreenOn", false)
    }

    fun setAutoUpdate(onOff: Boolean) {
        // The flag is stored through AutoUpdate, then the daily check is scheduled or cancelled to
        // match.
        AutoUpdate.setEnabled(this, onOff)
        applyAutoUpdateSchedule(onOff)
    }

    /**
     * Schedules the daily update check when [enabled], cancels it otherwise.
     */
    private fun applyAutoUpdateSchedule(enabled: Boolean) {
        if (enabled) {
            // Used by onCreate, the wizard result and setAutoUpdate, so the schedule always
            // follows the stored flag.
            GlobalListenerRegistry.scheduleDailyUpdateCheck(this)
        } else {
            GlobalListenerRegistry.cancelDailyUpdateCheck(this)
        }
    }

    fun setBetaFeed(onOff: Boolean) {
        with(
            getSharedPreferences("DeviceOwnerPrefs", Context.MODE_PRIVATE)
                .edit()
        ) {
            // Only stored here.
            putBoolean("betaFeed", onOff)
            commit()
        }
    }

    fun isBetaFeedEnabled(): Boolean {
        val prefs = getSharedPreferences("DeviceOwnerPrefs", Context.MODE_PRIVATE)
        return prefs.getBoolean("betaFeed", false)
    }

    fun isAutoUpdateEnabled(): Boolean {
        return AutoUpdate.isEnabled(this)
    }

    /** Throw away the session and let the connection manager reload the current target. */
    internal fun reloadGeckoSession() {
        // The session is replaced first, so the connection manager's reload goes to the new
        // session.
        recreateSession()
        connectionManager.reloadCurrent()
    }

    private fun recreateSession() {
        // A check armed for the old session must not capture the new, still empty view.
        cancelBlankCheck()
        // Reset so the next loadUrl neither counts an old load as in flight nor reloads instead of
        // loading.
        loadStartedAt = 0
        currentUrl = ""
        // Old MQTT history is dropped, and silence is ignored for 30 s while the new page
        // connects.
        MqttWatch.forget()
        disarmMqttWatch()
        // Closed only if open.
        if (geckoSession.isOpen) {
            geckoSession.close()
        }
        GeckoSingleton.dismissSession()
        geckoSession = createGeckoSession(this)
        // Without a view yet, only the field changes; with one, the view shows the new session
        // straight away.
        geckoViewState.value?.setSession(geckoSession)
    }
    private fun recreateSessionFor(url: String){
        recreateSession()
        // The new session has no page, so the URL is loaded with loadUri rather than reload.
        geckoSession.loadUri(url)
    }

    /**
     * Build the session, load nothing.
     */
    private fun createGeckoSession(context: Context): GeckoSession {
        val geckoRuntime = GeckoSingleton.get(context)
        // The runtime comes from GeckoSingleton, and the session is obtained from it too; the
        // delegates below are set on it each time.
        val session = GeckoSingleton.getOrCreateSession()
        session.navigationDelegate = NextPlusNavigationDelegate(context)

        session.progressDelegate = object : GeckoSession.ProgressDelegate {
            // Shared by onPageStart and onPageStop, so the stop of an about:blank load is skipped
            // the same way as its start.
            var isAboutBlank = false

            override fun onSecurityChange(
                session: GeckoSession,
                securityInfo: GeckoSession.ProgressDelegate.SecurityInformation
            ) {
                Log.d("GeckoViewDebug", "onSecurityChange: ${securityInfo.isSecure}")
            }

            override fun onPageStart(session: GeckoSession, url: String) {
                Log.d("GeckoViewDebug", "onPageStart: ${redactedUrl(url)}")
                isAboutBlank = url == "about:blank"
                if (!isAboutBlank) {
                    // Only real pages update currentUrl and the connecting target.
                    currentUrl = url
                    blankCheckHandler.removeCallbacks(clearConnecting)
                    connectingTo.value = describeTarget(url)
                }
                // Set for every start, including about:blank, so loadInFlight covers it too.
                loadStartedAt = System.currentTimeMillis()
            }

            override fun onPageStop(session: GeckoSession, success: Boolean) {
                Log.d("GeckoViewDebug", "onPageStop: $success")
                loadStartedAt = 0
                if (!isAboutBlank) {
                    blankCheckHandler.removeCallbacks(clearConnecting)
                    // Success clears the overlay at once; a failure keeps it up for
                    // connectingGraceMs, 700 ms.
                    if (success) connectingTo.value = null
                    // On a failed load the target is cleared after a grace period.
                    else blankCheckHandler.postDelayed(clearConnecting, connectingGraceMs)
                }
                // A page counts as loaded only if it succeeded and was not about:blank.
                webLoaded.value = success && !isAboutBlank
                if (webLoaded.value) {
                    // A loaded page is the sign that this wifi network works, so its SSID is
                    // stored.
                    rememberGoodWifi()
                    if (webViewError.value) {
                        Log.d("GeckoViewDebug", "a page loaded, taking the error screen down")
                        webViewError.value = false
                    }
                }
                // Reset so the next page start decides again.
                isAboutBlank = false
            }
        }

        session.contentDelegate = object : GeckoSession.ContentDelegate {
            override fun onFirstComposite(session: GeckoSession) {
                Log.d("GeckoViewDebug", "onFirstComposite")
                // Armed after the first paint, so a page that composites and then stays blank is
                // caught.
                scheduleBlankCheck("composite")
                // The request has painted, so loadUrl will not recreate the session for it.
                loadAskedAt = 0L
                // Records the GPU pid as gpuWatch's baseline for spotting a recreated process.
                updateGeckoGpuPid()
            }
            override fun onPaintStatusReset(session: GeckoSession) {
                // The paint was reset; check again for a blank page.
                Log.d("GeckoViewDebug", "onPaintStatusReset, waiting for a repaint")
                scheduleBlankCheck("paint-reset")
            }

            override fun onCrash(session: GeckoSession) {
                Log.d("GeckoViewDebug", "onCrash")
                // Crash and kill go through the same counter.
                handleCrashOrKill("gecko-crash")
            }

            override fun onKill(session: GeckoSession) {
                Log.d("GeckoViewDebug", "onKill")
                handleCrashOrKill("gecko-killed")
            }
        }

        session.promptDelegate = CreateGeckoSessionPromptDelegate()

        // A session handed back by the singleton may already be open, and opening it twice is
        // avoided.
        if (!session.isOpen) {
            session.open(geckoRuntime)
        }


        // High priority and active, so Gecko keeps rendering this session.
        session.setPriorityHint(GeckoSession.PRIORITY_HIGH)
        session.setActive(true)
        return session
    }

    /**
     * A null receiver returns the last sticky battery broadcast; EXTRA_PLUGGED is 0 on battery,
     * and a missing broadcast also counts as unplugged.
     */
    private fun isPluggedIn() = (registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
        ?.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) ?: 0) != 0
    private fun keepGeckoSessionActive() {
        if (!isPluggedIn()) {
            Log.d("GeckoViewDebug", "Not on mains, letting gecko pause")
            return
        }
        // Called from onPause and the screen-off handler, which can run before onCreate has
        // created the session.
        if (this::geckoSession.isInitialized) {
            if (geckoSession.isOpen) {
                geckoSession.setPriorityHint(GeckoSession.PRIORITY_HIGH)
                geckoSession.setActive(true)
                Log.d("GeckoViewDebug", "Keeping Gecko session active while Activity is backgrounded")
            }
        }
    }

    /**
     * Reload after a Gecko crash or kill. Once the retries are spent, either restart
     * the app or show the error screen.
     */
    fun handleCrashOrKill(reason: String = "unknown") {
        // Example: crashes at 100 s, 110 s and 125 s give attempts 1 and 2, which reload, then 3,
        // which ends the retries. A gap over 30 s resets the count, so the next crash is attempt 1
        // again.
        if (timeStampSeconds - lastGeckoCrash > geckoCrashInterval) {
            // The last crash was long ago: start counting again.
            geckoCrashKillCounter = 0
        }
        // The time is recorded for every crash, so a steady stream of crashes less than 30 s apart
        // never resets the count.
        lastGeckoCrash = timeStampSeconds

        val attempt = ++geckoCrashKillCounter
        if (attempt < maxGeckoRecoverRetries) {
            Log.d("GeckoViewDebug", "recovery[$reason]: reloading, attempt $attempt")
            reloadGeckoSession()
            return
        }

        // The counter comes back to zero either way.
        geckoCrashKillCounter = 0
        // A device owner outside the 10-minute cooldown restarts; any other case shows the error
        // screen.
        if (shouldRestartForRecovery()) {
            Log.d("GeckoViewDebug", "recovery[$reason]: retries spent, restarting the process")
            restartApp()
        } else {
            Log.d("GeckoViewDebug", "recovery[$reason]: retries spent, showing the error screen")
            // A blank check armed by the last load must not take the error screen down again.
            cancelBlankCheck()
            webViewError.value = true
        }
    }

    fun updateGeckoGpuPid() {
        val activityManager = applicationContext.getSystemService(ACTIVITY_SERVICE) as ActivityManager
        // Looks for this app's process named with the ":gpu" suffix; 0 when no such process is
        // running.
        val pid = activityManager.runningAppProcesses
            .firstOrNull { it.processName == "${applicationContext.packageName}:gpu" }
            ?.pid
            ?: 0

        val last = lastGeckoGpuPid
        // Only a change is stored and logged.
        if (pid != last) {
            Log.d(TAG, "Gecko GPU PID changed from $last to $pid")
            lastGeckoGpuPid = pid
        }
    }

    // ── Watchdog: pixel-confirm a blank page, and recover it ────────────────────────────────────

    private fun confirmBlankThenRecover() {
        val view = geckoViewState.value
        // No view to capture counts as a failure and goes straight to recovery.
        if (view == null) {
            handleCrashOrKill("no-view")
            return
        }
        // capturePixels reports either a bitmap or an error; a null bitmap counts as blank, the
        // same as an error.
        view.capturePixels().accept({ bitmap ->
            if (bitmap == null || isBlankFrame(bitmap)) {
                Log.d("GeckoViewDebug", "the view is blank after the display came back, reloading")
                // The recovery reason includes why the check was armed, such as
                // "blank-after-wake".
                handleCrashOrKill("blank-after-$blankCheckReason")
            } else {
                Log.d("GeckoViewDebug", "the view has content, nothing to recover")
            }
            // Recycled in both cases once the pixels have been read.
            bitmap?.recycle()
        }, { _ ->
            Log.d("GeckoViewDebug", "could not read the view, treating it as blank")
            handleCrashOrKill("capture-failed-after-$blankCheckReason")
        })
    }

    // A frame counts as blank when a 47x47 grid of samples over the whole bitmap all match the top-left pixel.
    private fun isBlankFrame(bitmap: Bitmap): Boolean {
        // Frames smaller than 47 pixels in either direction are never called blank.
        if (bitmap.width < 47 || bitmap.height < 47) return false
        val first = bitmap.getPixel(0, 0)
        val steps = 47
        for (yIndex in 0 until steps) {
            for (xIndex in 0 until steps) {
                // Samples run from 0 to the last pixel. For a bitmap 1080 wide, xIndex 1 gives 23
                // and xIndex 46 gives 1079, with 2209 samples in all.
                val xPixel = xIndex * (bitmap.width - 1) / (steps - 1)
                val yPixel = yIndex * (bitmap.height - 1) / (steps - 1)
                // One sample that differs from the top-left pixel is enough to treat the frame as
                // having content.
                if (bitmap.getPixel(xPixel, yPixel) != first) return false
            }
        }
        return true
    }

    private fun checkMqttSilence() {
        if (!MqttWatch.observed) return
        // Only recover when someone is actually looking at the page.
        if (!MqttWatch.pageVisible) return
        if (loadInFlight()) return                    // a load is just expected to be quiet
        if (webViewError.value) return            // crash recovery owns this
        if (!webLoaded.value) return         // no page up yet: not our concern
        if (System.currentTimeMillis() < mqttDisarmedUntil) return           // see mqttDisarmedUntil
        val elapsed = MqttWatch.sinceLastMs
        // Negative values never trigger. Example: 150 s of silence gives 150,000 ms, at or over
        // 120,000, so recovery starts unless something above returned first.
        if (elapsed < 0 || elapsed < mqttSilenceLimitMs) return
        Log.d("GeckoViewDebug", "no MQTT for ${elapsed / 1000}s with the page up, recovering")
        // History is cleared and the watch disarmed before recovery, so the next 5 s poll does not
        // fire again for the same silence.
        MqttWatch.forget()
        disarmMqttWatch()
        handleCrashOrKill("mqtt-silent")
    }

    private fun disarmMqttWatch() {
        // Example: a call at time T ignores silence until T + 30,000 ms.
        mqttDisarmedUntil = System.currentTimeMillis() + mqttGraceMs
    }

    // Run the recovery check shortly after waking, to confirm whether the view repainted on its own.
    // `reason` is recorded only so the eventual recovery log says what the blank check was armed for.
    private fun scheduleBlankCheck(reason: String = "unknown") {
        // Armed only while a page is loaded, no error screen is up and no check is pending; the
        // first reason wins until the check runs.
        if (!webViewError.value && webLoaded.value && !blankCheckPending) {
            blankCheckReason = reason
            blankCheckPending = true
            blankCheckHandler.postDelayed(blankCheck, blankRecoveryDelayMs)
        }
    }

    private fun cancelBlankCheck() {
        // Also ends a check that is still waiting for the screen to come on.
        blankCheckPending = false
        blankCheckHandler.removeCallbacks(blankCheck)
    }

    // ── GeckoView factory & composable ──────────────────────────────────────────────────────────

    fun createGeckoView(
        context: Context,
        url: String,
        geckoSession: GeckoSession,
        webLoaded: MutableState<Boolean>,
        webViewError: MutableState<Boolean>
    ): GeckoView {
        val geckoView = GeckoView(context)

        // Logs each time the view's tree draws.
        val drawListener = ViewTreeObserver.OnDrawListener {
            Log.d(TAG, "GeckoView is rendering")
        }
        geckoView.viewTreeObserver.addOnDrawListener(drawListener)

        geckoView.setSession(geckoSession)

        Log.d("GeckoViewDebug", "Loading initial URL: $url")

        // The connecting overlay shows the target even when the load is skipped below.
        if (url.isNotEmpty()) connectingTo.value = describeTarget(url)
        // After a recreation with a loaded page saved, the initial load is skipped; the connection
        // manager decides what to load.
        if (!webLoaded.value && url.isNotEmpty()) {
            geckoSession.loadUri(url)
        }

        return geckoView
    }

    @Composable
    fun GeckoViewContent(
        url: String,
        geckoSession: GeckoSession,
        webLoaded: MutableState<Boolean>,
        webViewError: MutableState<Boolean>,
        geckoViewState: MutableState<GeckoView?>
    ) {
        // The factory runs once for this AndroidView and publishes the view for blank checks and
        // session swaps.
        AndroidView(
            factory = { ctx ->
                createGeckoView(ctx, url, geckoSession, webLoaded, webViewError).also {
                    geckoViewState.value = it
                }
            },
            modifier = Modifier.layout { measurable, constraints ->
                val padding = 0
                // With padding 0 the constraints stay as they are; with padding p, the width and
                // height each shrink by 2p and the view is placed p from the left.
                val newMaxWidth = (constraints.maxWidth - 2 * padding).coerceAtLeast(0)
                val newMaxHeight = (constraints.maxHeight - 2 * padding).coerceAtLeast(0)

                val newConstraints = constraints.copy(maxWidth = newMaxWidth, maxHeight = newMaxHeight)

                // Measure the view with new constraints
                val placeable = measurable.measure(newConstraints)

                // Position the view with the padding at the start
                layout(constraints.maxWidth, constraints.maxHeight) {
                    placeable.place(padding, 0)
                }
            }
        )
    }

    @Composable
    fun DrawerContent(
        onCloseDrawer: () -> Unit,
        onReloadWeb: () -> Unit,
        urlText: String,
        onUrlSubmit: (String) -> Unit,
        onChooseIp: () -> Unit,
        kioskHelper: KioskHelper,
        setKeepScreenOn: (Boolean) -> Unit,
        setAutorotate: (Boolean) -> Unit,
        setAutoUpdate: (Boolean) -> Unit,
        setBetaFeed: (Boolean) -> Unit,
        checkForUpdates: () -> Unit,
        isKeepScreenOnEnabled: () -> Boolean,
        isAutorotateEnabled: () -> Boolean,
        isAutoupdateEnabled: () -> Boolean,
        isBetaFeedEnabled: () -> Boolean,
        onShowBatteryChange: (Boolean) -> Unit,
        installationText: String,
        connectionText: String,
        themeMode: ThemeMode,
        onThemeModeChange: (ThemeMode) -> Unit,
        onVrm: Boolean,
        deviceText: String,
        deviceDetails: List<Pair<String, String>>
    ) {
        val configuration = LocalConfiguration.current
        val screenWidthDp = configuration.screenWidthDp.toFloat()
        // At least 360dp or 40% of the screen, but never more than 90% of it
        val drawerWidth = maxOf(360.dp, (0.4f * screenWidthDp).dp).coerceAtMost((0.9f * screenWidthDp).dp)
        val context = LocalContext.current
        val colors = victronColors
        var showFactoryReset by remember { mutableStateOf(false) }
        var showFactoryResetSecond by remember { mutableStateOf(false) }
        // Each switch keeps its own state, seeded once from the stored value, and updates it at
        // once before calling the setter.
        var keepScreenOn by remember { mutableStateOf(isKeepScreenOnEnabled()) }
        var autorotate by remember { mutableStateOf(isAutorotateEnabled()) }
        var showBattery by remember { mutableStateOf(getShowBatteryPreference(context)) }
        var touchLock by remember { mutableStateOf(isTouchLockEnabled()) }
        var installationSwipe by remember { mutableStateOf(isInstallationSwipeEnabled()) }
        var autoUpdate by remember { mutableStateOf(isAutoupdateEnabled()) }
        var betaFeed by remember { mutableStateOf(isBetaFeedEnabled()) }
        var showDeviceDetails by remember { mutableStateOf(false) }

        Column(
            modifier = Modifier
                .fillMaxHeight()
                .width(drawerWidth)
                .background(colors.pageBackground)
                .padding(victronDimens.drawerMargin),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {

            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    text = "Settings",
                    color = colors.fontPrimary,
                    style = MaterialTheme.typography.headlineMedium,
                    modifier = Modifier.weight(1f)
                )
                Box(
                    modifier = Modifier
                        .size(victronDimens.closeButtonSize)
                        .background(colors.closeButtonBackground, CircleShape)
                        .pointerInput(Unit) {
                            detectTapGestures { onCloseDrawer() }
                        },
                    contentAlignment = Alignment.Center
                ) {
                    Icon(
                        imageVector = Icons.Default.Close,
                        contentDescription = "CLOSE MENU",
                        tint = colors.closeButtonForeground
                    )
                }
            }

            VictronSectionHeader("Connection")
            // The row reloads the page; the dot is shown only when VRM is the target.
            val connectionSubtitle = if (onVrm) "Showing VRM" else "Showing the local GX"
            VictronListRow(
                title = connectionSubtitle,
                subtitle = connectionText,
                onClick = remember(onCloseDrawer, onReloadWeb) {
                    {
                        onCloseDrawer()
                        onReloadWeb()
                    }
                },
                valueLeadingContent = if (onVrm) {
                    {
                        Box(
                            modifier = Modifier
                                .size(8.dp)
                                .background(colors.fontSecondary, CircleShape)
                        )
                    }
                } else {
                    null
                }
            )
            VictronRowSpacer()
            VictronListRow(
                title = "Installation",
                subtitle = installationText,
                onClick = remember(onCloseDrawer, onChooseIp) {
                    {
                        onCloseDrawer()
                        onChooseIp()
                    }
                }
            )
            VictronRowSpacer()
            UrlInputButton(urlText, onUrlSubmit = onUrlSubmit)
            VictronRowSpacer()
            VictronListRow(
                title = "Wi-Fi settings",
                onClick = {
                    onCloseDrawer()
                    context.startActivity(Intent(Settings.ACTION_WIFI_SETTINGS))
                }
            )
            VictronSectionHeader("Display")
            val themeValue = themeMode.label()
            VictronListRow(
                title = "Theme",
                subtitle = "Reloads the page to apply it there too",
                value = themeValue,
                onClick = remember(onThemeModeChange, themeMode) {
                    {
                        // Cycle to the next theme mode
                        val modes = ThemeMode.entries
                        // Example: from the last mode, (ordinal + 1) % size is 0, so it wraps to
                        // the first.
                        onThemeModeChange(modes[(themeMode.ordinal + 1) % modes.size])
                    }
                }
            )
            VictronRowSpacer()
            VictronSwitchRow(
                title = "Keep screen on",
                checked = keepScreenOn,
                onCheckedChange = remember(setKeepScreenOn) {
                    { enabled ->
                        keepScreenOn = enabled
                        setKeepScreenOn(enabled)
                    }
                }
            )
            VictronRowSpacer()
            VictronSwitchRow(
                title = "Autorotate",
                checked = autorotate,
                onCheckedChange = remember(setAutorotate) {
                    { enabled ->
                        autorotate = enabled
                        setAutorotate(enabled)
                    }
                }
            )
            VictronRowSpacer()
            VictronSwitchRow(
                title = "Show battery status",
                checked = showBattery,
                onCheckedChange = remember(onShowBatteryChange) {
                    { enabled ->
                        showBattery = enabled
                        onShowBatteryChange(enabled)
                    }
                }
            )

            VictronRowSpacer()
            VictronSwitchRow(
                title = "Quick installation switch",
                subtitle = "Swipe in from the right edge to pick an installation",
                checked = installationSwipe,
                onCheckedChange = { enabled ->
                    installationSwipe = enabled
                    setInstallationSwipe(enabled)
                }
            )

            VictronRowSpacer()
            // Turning the lock on closes the drawer, so the lock takes effect on the page straight
            // away.
            VictronSwitchRow(
                title = "Lock touch",
                subtitle = "Tap 5 times to unlock until the display is turned off",
                checked = touchLock,
                onCheckedChange = { enabled ->
                    touchLock = enabled
                    setTouchLock(enabled)
                    if (enabled) onCloseDrawer()
                }
            )

            VictronSectionHeader("Updates")
            VictronSwitchRow(
                title = "Auto update check",
                checked = autoUpdate,
                onCheckedChange = remember(setAutoUpdate) {
                    { enabled ->
                        autoUpdate = enabled
                        setAutoUpdate(enabled)
                    }
                }
            )
            VictronRowSpacer()
            VictronSwitchRow(
                title = "Beta updates",
                checked = betaFeed,
                onCheckedChange = remember(setBetaFeed) {
                    { enabled ->
                        betaFeed = enabled
                        setBetaFeed(enabled)
                    }
                }
            )
            VictronRowSpacer()
            VictronListRow(
                title = "Check for updates",
                onClick = remember(onCloseDrawer, checkForUpdates) {
                    {
                        onCloseDrawer()
                        checkForUpdates()
                    }
                }
            )

            VictronSectionHeader("System")
            VictronListRow(
                title = "Paired GX",
                subtitle = deviceText,
                onClick = remember { { showDeviceDetails = !showDeviceDetails } }
            )
            if (showDeviceDetails) {
                deviceDetails.forEach { (dlabel, dvalue) ->
                    VictronRowSpacer()
                    VictronListRow(
                        title = dlabel,
                        value = dvalue
                    )
                }
            }
            VictronRowSpacer()
            VictronListRow(
                title = "Android settings",
                onClick = {
                    onCloseDrawer()
                    kioskHelper.openAndroidSettings()
                }
            )
            VictronRowSpacer()
            VictronListRow(
                title = "Reload display",
                onClick = remember(onCloseDrawer, onReloadWeb) {
                    {
                        onCloseDrawer()
                        onReloadWeb()
                    }
                }
            )
            VictronRowSpacer()
            // Only opens the first confirmation; the reset runs after the second.
            VictronListRow(
                title = "Factory reset",
                titleColor = colors.critical,
                onClick = remember { { showFactoryReset = true } }
            )

            // Two-step confirmation before the reset is performed
            FactoryResetDialogs(
                showFirstDialog = showFactoryReset,
                showSecondDialog = showFactoryResetSecond,
                onDismissFirstDialog = remember { { showFactoryReset = false } },
                onConfirmFirstDialog = remember {
                    {
                        showFactoryReset = false
                        showFactoryResetSecond = true
                    }
                },
                onDismissSecondDialog = remember { { showFactoryResetSecond = false } },
                onConfirmSecondDialog = {
                    showFactoryResetSecond = false
                    onCloseDrawer()
                    kioskHelper.factoryReset()
                }
            )
            VictronGroupSpacer()
            Text(
                text = "GX Display v2.0beta1",
                color = colors.fontSecondary,
                style = MaterialTheme.typography.labelSmall
            )
        }
    }


    /**
     * Shows a row with the caller's URL. Tapping it opens a dialog whose LOAD passes the edited
     * text to onUrlSubmit without checks, so an empty string goes through too.
     */
    @Composable
    fun UrlInputButton(
        urlText: String,
        modifier: Modifier = Modifier,
        onUrlSubmit: (String) -> Unit
    ) {
        // The dialog flag and the edit text live in composition state.
        var showDialog = remember {
            mutableStateOf(false)
        }
        // Seeded once from urlText, so a later change to urlText does not reach the edit field.
        var url = remember {
            mutableStateOf(urlText)
        }
        VictronListRow(
            "Custom URL",
            modifier = modifier,
            onClick = UrlInputShowDialog(showDialog),
            value = urlText
        )
        if (showDialog.value) {
            // Each button closes the dialog; LOAD closes it before calling onUrlSubmit.
            AlertDialog(
                containerColor = victronColors.backgroundPrimary,
                shape = RoundedCornerShape(victronDimens.listItemRadius),
                dismissButton = { UrlInputDismissButton(showDialog) },
                onDismissRequest = UrlInputHideDialog(showDialog),
                confirmButton = { UrlInputLoadButton(onUrlSubmit, showDialog, url) },
                title = MainActivityComposables.customUrlTitle,
                text = { UrlInputTextField(url) }
            )
        }
    }
    @Composable
    fun ConnectingScreen(
        target: Connecting,
        onRetry: () -> Unit,
    ) {
        // Once we have been waiting on the same [target] for
        // [connectingRetryAfterMs], surface a "RETRY" button. Keyed on
        // [target] so the timer resets when we move to a new attempt.
        var showRetry by remember(target) { mutableStateOf(false) }
        // Keyed on target, so a new attempt restarts the 25 s wait.
        LaunchedEffect(target) {
            delay(connectingRetryAfterMs)
            showRetry = true
        }

        // A single Float pulsing the icon's alpha between 0.55 and 1.
        val infiniteTransition = rememberInfiniteTransition(label = "connecting")
        val pulse by infiniteTransition.animateFloat(
            initialValue = 0.55f,
            targetValue = 1f,
            animationSpec = infiniteRepeatable(
                animation = tween(durationMillis = 900),
                repeatMode = RepeatMode.Reverse,
            ),
            label = "pulse",
        )

        // Render the app's own icon once at a fixed pixel size.
        val iconBitmap = remember {
            // Rendered once and kept for this composition.
            packageManager.getApplicationIcon(packageName)
                .toBitmap(connectingIconPx, connectingIconPx)
                .asImageBitmap()
        }

        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(victronColors.pageBackground),
            contentAlignment = Alignment.Center,
        ) {
            Column(
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Image(
                    bitmap = iconBitmap,
                    contentDescription = null,
                    modifier = Modifier
                        .size(connectingIconSizeDp.dp)
                        .alpha(pulse),
                )
                Spacer(Modifier.height(24.dp))
                // One-liner telling the user which direction we're switching.
                val label = if (target.viaVrm) "Switching to Remote" else "Switching to Local"
                Text(
                    label,
                    style = MaterialTheme.typography.headlineMedium,
                    color = victronColors.fontPrimary,
                )
                // Optional secondary line with the target's detail text.
                if (target.detail.isNotEmpty()) {
                    Spacer(Modifier.height(6.dp))
                    Text(
                        target.detail,
                        style = MaterialTheme.typography.bodyLarge,
                        color = victronColors.fontSecondary,
                    )
                }
                Spacer(Modifier.height(24.dp))
                LinearProgressIndicator(
                    modifier = Modifier
                        .width(connectingBarWidthDp.dp)
                        .clip(RoundedCornerShape(50)),
                    color = victronColors.fontPrimary,
                    trackColor = victronColors.fontSecondary.copy(alpha = 0.25f),
                )
                // RETRY calls the caller's onRetry and shows only after the wait above.
                if (showRetry) {
                    Spacer(Modifier.height(24.dp))
                    VictronSecondaryButton(
                        text = "RETRY",
                        onClick = onRetry,
                    )
                }
            }
        }
    }

    private val toastIconPx = 40
    private val toastTextSizeSp = 16
    private val toastIconSizeDp = 20
    private val progressBarHeightDp = 6
    private val toastBottomMarginDp = 48

    // Toast-style download indicator; a negative percent shows an indeterminate bar.
    @Composable
    fun DownloadProgressBar(percent: Int) {
        // Example: 45 fills 0.45 of the bar and reads "Downloading update 45%"; -1 shows
        // "Downloading update" with a moving bar.
        val determinate = percent >= 0
        // The fill slides over 450 ms, so progress jumps are smoothed.
        val animated by animateFloatAsState(
            targetValue = if (determinate) percent / 100f else 0f,
            animationSpec = tween(durationMillis = 450),
            label = "downloadProgress"
        )
        // The colours are swapped: the pill uses the primary font colour and its text and bar use
        // the page background.
        val textColor = victronColors.fontPrimary
        val barColor = victronColors.pageBackground
        val appIcon = remember {
            packageManager.getApplicationIcon(packageName)
                .toBitmap(toastIconPx, toastIconPx)
                .asImageBitmap()
        }
        Box(
            modifier = Modifier.fillMaxSize(),
            contentAlignment = Alignment.BottomCenter
        ) {
            // The Column takes the width of its widest child; the bar fills that width.
            Column(
                modifier = Modifier
                    .padding(bottom = toastBottomMarginDp.dp)
                    .width(IntrinsicSize.Max)
                    .background(  
                        color = textColor,
                        shape = RoundedCornerShape(50)
                    )
                    .padding(horizontal = 20.dp, vertical = 12.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Row(
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Image(
                        bitmap = appIcon,
                        contentDescription = null,
                        modifier = Modifier
                            .size(toastIconSizeDp.dp)
                            .clip(CircleShape)
                    )
                    Spacer(modifier = Modifier.width(10.dp))
                    // Tabular figures keep the digits the same width, so the text does not shift
                    // while the percent changes.
                    Text(
                        text = if (determinate) "Downloading update $percent%" else "Downloading update",
                        color = barColor,
                        style = MaterialTheme.typography.bodyMedium.copy(
                            fontFeatureSettings = "tnum",
                            fontSize = toastTextSizeSp.sp
                        )
                    )
                }
                Spacer(modifier = Modifier.height(8.dp))
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(progressBarHeightDp.dp)
                        .background(barColor.copy(alpha = 0.25f), RoundedCornerShape(progressBarHeightDp.dp / 2f)),
                    contentAlignment = Alignment.TopStart
                ) {
                    if (determinate) {
                        Box(
                            modifier = Modifier
                                .fillMaxWidth(animated)
                                .fillMaxHeight()
                                .background(barColor, RoundedCornerShape(progressBarHeightDp.dp / 2f))
                        )
                    } else {
                        LinearProgressIndicator(
                            modifier = Modifier
                                .fillMaxSize()
                                .clip(RoundedCornerShape(progressBarHeightDp.dp / 2f)),
                            color = barColor,
                            trackColor = barColor.copy(alpha = 0.25f)
                        )
                    }
                }
            }
        }
    }
    @Composable
    fun InstallationSwitcherHost(onClose: () -> Unit) {
        // Stored favourites and recents, read once when the switcher opens.
        val prefs = remember { InstallationPreferences(this) }
        val devices by mDnsAsyncModel.devices.observeAsState(emptyList())
        var ssdpDevices by remember { mutableStateOf<List<SsdpDevice>>(emptyList()) }
        var vrmInstallations by remember { mutableStateOf(vrmStore.cachedInstallations()) }
        var searching by remember { mutableStateOf(true) }
        val favourites = remember { mutableStateOf(prefs.favourites()) }
        val recents = remember { mutableStateOf(prefs.recents()) }
        // Raised by InstallationSwitcherAdoptRow while a switch runs.
        val busy = remember { mutableStateOf(false) }
        val coroutineScope = rememberCoroutineScope()
        // Runs once each time the switcher opens: mDNS is restarted, SSDP is queried, and VRM
        // installations are listed only with auth and a user ID. Until then the cached VRM list is
        // shown.
        LaunchedEffect(Unit) {
            mDnsAsyncModel.discoverVictronDevices()
            searching = true
            ssdpDevices = SsdpDiscovery.discover()
            val auth = vrmStore.auth()
            vrmInstallations = if (auth != null && vrmStore.idUser.isNotEmpty()) {
                VrmPairing.listInstallations(vrmStore, auth)
            } else {
                emptyList()
            }
            searching = false
        }
        // Rebuilt on every recomposition from mDNS, SSDP and VRM results; the registry supplies
        // portal IDs for devices that lack one.
        val rows = mergeDevices(
            devices,
            ssdpDevices,
            vrmInstallations,
            deviceRegistry::portalIdFor,
        )
        val pairedPortalId = vrmStore.portalId
        // The active row key is "portal:" and the lower-case portal ID; it is empty when no portal
        // ID is stored, and then no row is marked current.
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
                .pointerInput(Unit) { awaitInstallationSwitcherTap(onClose) },
            contentAlignment = Alignment.CenterEnd,
        ) {
            // Swallow taps that land on the panel so they never reach the dismiss handler above.
            Box(modifier = Modifier.pointerInput(Unit) { awaitInstallationSwitcherTapIgnored() }, contentAlignment = Alignment.TopStart) {
                InstallationSwitcherPanel(
                    rows = rows,
                    favourites = favourites.value,
                    recents = recents.value,
                    busy = busy.value,
                    searching = searching,
                    currentKey = activePortalId,
                    // Adopts and applies the row, records it as recent, then closes the switcher.
                    onSelect = InstallationSwitcherAdoptRow(coroutineScope, busy, this@MainActivity, prefs, onClose),
                    onToggleFavourite = InstallationSwitcherToggleFavourite(prefs, favourites, recents),
                    onClose = onClose,
                )
            }
        }
    }

    @Composable
    fun InstallationSwipeEdge(
        onOpen: () -> Unit,
    ) {
        // The strip height is GESTURE_BAND_FRACTION of its parent.
        val view = LocalView.current
        val density = LocalDensity.current
        // Example: 48 dp at a density of 2 needs 96 px of drag.
        val travelPx = with(density) { installationSwipeTravelDp.dp.toPx() }
        val widthDp = installationSwipeWidthDp.dp
        Box(
            modifier = Modifier
                .fillMaxHeight(GESTURE_BAND_FRACTION)
                .width(widthDp)
                .onGloballyPositioned { coordinates ->
                    // Keep the system from claiming swipes that start on this edge.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        // From API 29 the strip is excluded from system gestures, so a back swipe
                        // on that edge reaches this handler.
                        view.systemGestureExclusionRects = listOf(coordinates.boundsInWindow().toAndroidRect())
                    }
                }
                .pointerInput(Unit) {
                    // Opens the switcher once a horizontal drag has covered the travel distance.
                    var dragged = 0f
                    detectHorizontalDragGestures(
                        onDragStart = { dragged = 0f },
                        onDragEnd = { if (abs(dragged) >= travelPx) onOpen() },
                    ) { change, dragAmount ->
                        change.consume()
                        dragged += dragAmount
                    }
                },
        )
    }

    // Captures all input while locked; touchUnlockTaps downs within touchUnlockWindowMs request an unlock.
    @Composable
    fun TouchLockOverlay(unlocking: Boolean, onUnlockRequested: () -> Unit) {
        val taps = remember { mutableStateOf(0) }
        val firstTapAt = remember { mutableStateOf(0L) }
        // awaitEachGesture runs the tap loop for every gesture; the tap count and first tap time
        // persist across gestures.
        Box(Modifier.fillMaxSize().pointerInput(Unit) {
            awaitEachGesture {
                // Every event is consumed so nothing reaches the content below.
                touchLockTapLoop(this@MainActivity, onUnlockRequested, taps, firstTapAt)
            }
        }) {
            // While unlocking, an indicator tells the user that touch is being enabled.
            if (unlocking) {
                Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
                    // The 3:1 weights put the text about three quarters down.
                    Spacer(Modifier.weight(3f)) // ~3/4 down the screen
                    Text("Enabling touch",
                        modifier = Modifier
                            .background(victronColors.listItemBackground, RoundedCornerShape(victronDimens.listItemRadius))
                            .border(1.dp, victronColors.dialogBorder, RoundedCornerShape(victronDimens.listItemRadius))
                            .padding(horizontal = 16.dp, vertical = 10.dp),
                        color = victronColors.fontPrimary, style = MaterialTheme.typography.bodyMedium)
                    Spacer(Modifier.weight(1f))
                }
            }
        }
    }


    // Invokes onClick only after the touch has been held long enough
    @Composable
    fun DelayButton(onClick: () -> Unit, modifier: Modifier = Modifier) {
        val coroutineScope = rememberCoroutineScope() // Stores the scope for handling async actions
        var delayJob by remember { mutableStateOf<Job?>(null) } // Holds the running timer

        Box(
            modifier = modifier
                .pointerInput(Unit) { // Listens for touch events
                    awaitEachGesture {
                        awaitFirstDown()
                        val startTime = System.currentTimeMillis() // Record time when touch starts
                        val timeoutMillis = 4000 // 4 seconds before action triggers
                        var lastPoll = startTime

                        // Start timer coroutine
                        delayJob = coroutineScope.launch {
                            // Example: a hold of 4.1 s calls onClick once; a release at 3 s
                            // cancels the job first, so nothing happens.
                            while (true) {
                                delay(16) // Runs approximately 60 times per second (16ms per frame)
                                lastPoll = System.currentTimeMillis()

                                // If time exceeds timeout, trigger action and exit
                                if (lastPoll - startTime > timeoutMillis) {
                                    onClick() // Calls the provided action
                                    break
                                }
                            }
                        }

                        // Wait for touch release or interruption
                        waitForUpOrCancellation()
                        // Releasing after onClick has run only clears the finished job.
                        delayJob?.cancel() // Cancels timer if released early
                        delayJob = null
                    }
                },
            contentAlignment = Alignment.Center
        ) {
        }
    }

    @Composable
    fun FactoryResetDialogs(
        showFirstDialog: Boolean,
        showSecondDialog: Boolean,
        onDismissFirstDialog: () -> Unit,
        onConfirmFirstDialog: () -> Unit,
        onDismissSecondDialog: () -> Unit,
        onConfirmSecondDialog: () -> Unit
    ) {
        // Both flags may be set together; each dialog reports only its own confirm and dismiss.
        if (showFirstDialog) {
            VictronAlertDialog(
                title = "Factory reset",
                message = "Are you sure you want to restore the device to factory settings?",
                confirmText = "YES",
                onConfirm = onConfirmFirstDialog,
                onDismiss = onDismissFirstDialog,
                dismissText = "NO",
                destructiveConfirmColor = true
            )
        }
        if (showSecondDialog) {
            VictronAlertDialog(
                title = "Confirmation",
                message = "Are you really sure you want to proceed with the factory reset?",
                confirmText = "YES, I AM SURE",
                onConfirm = onConfirmSecondDialog,
                onDismiss = onDismissSecondDialog,
                dismissText = "NO",
                destructiveConfirmColor = true
            )
        }
    }

    // Function to set battery preference
    fun setShowBatteryPreference(context: Context, showBattery: Boolean) {
        val sharedPreferences = context.getSharedPreferences("DeviceOwnerPrefs", MODE_PRIVATE)
        val editor = sharedPreferences.edit()
        editor.putBoolean("showBattery", showBattery)
        // apply writes asynchronously.
        editor.apply()
    }

    // Function to check battery preference
    fun getShowBatteryPreference(context: Context): Boolean {
        val sharedPreferences = context.getSharedPreferences("DeviceOwnerPrefs", MODE_PRIVATE)
        return sharedPreferences.getBoolean("showBattery", false)
    }

    // Returns the battery charge in percent, or -1 if it is unknown
    fun getBatteryLevel(context: Context): Int {
        val batteryStatus: Intent? = context.registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
        val level = batteryStatus?.getIntExtra(BatteryManager.EXTRA_LEVEL, -1) ?: -1
        val scale = batteryStatus?.getIntExtra(BatteryManager.EXTRA_SCALE, -1) ?: -1
        // Example: level 45 on scale 50 gives 90; a missing broadcast or scale gives -1.
        return if (level >= 0 && scale > 0) (level * 100 / scale) else -1
    }
    // State of a connection attempt: whether it goes through VRM, and a detail text.
    data class Connecting(val viaVrm: Boolean, val detail: String)

    @Composable
    fun StatusOverlay(showBattery: Boolean) {
        val context = LocalContext.current
        /**
         * Shows 0 until the first read; the loop keeps polling every 30 s even while the battery
         * display is hidden.
         */
        val batteryLevel = remember { mutableStateOf(0) }

        // Refresh the battery level every 30 seconds.
        LaunchedEffect(Unit) {
            while (true) {
                batteryLevel.value = getBatteryLevel(context)
                delay(30000L)
            }
        }

        if (showBattery) {
            Box(modifier = Modifier.fillMaxSize().padding(8.dp)) {
                Row(
                    modifier = Modifier.align(Alignment.TopEnd),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    if (showBattery) {
                        // The canvas reads batteryLevel while drawing, so each new value redraws
                        // the icon.
                        Canvas(
                            modifier = Modifier.size(14.dp),
                            onDraw = remember {
                                {
                                    val stroke = 1.5.dp.toPx()

                                    val headWidth = 4.dp.toPx()
                                    // The terminal takes the top 35% of the height; the body
                                    // outline fills the rest.
                                    val headHeight = size.height * 0.35f

                                    val bodyLeft = 0f
                                    val bodyTop = headHeight
                                    val bodyRight = size.width
                                    val bodyBottom = size.height

                                    drawRect(
                                        color = Color.Gray,
                                        topLeft = Offset(bodyLeft, bodyTop),
                                        size = Size(bodyRight - bodyLeft, bodyBottom - bodyTop),
                                        style = Stroke(width = stroke)
                                    )

                                    drawRect(
                                        color = Color.Gray,
                                        topLeft = Offset((size.width - headWidth) / 2f, 0f),
                                        size = Size(headWidth, headHeight),
                                        style = Stroke(width = stroke)
                                    )

                                    // The fill runs from fillHeight to the bottom. Example: a 42
                                    // px canvas at 60% gives fillHeight 16.8, so the lower 25.2 px
                                    // are filled.
                                    val fillHeight =
                                        bodyBottom * (1f - (batteryLevel.value / 100f))

                                    drawRect(
                                        color = when {
                                            // Above 20% white, above 10% yellow, otherwise red;
                                            // the percent text below uses the same thresholds.
                                            batteryLevel.value > 20 -> Color.White
                                            batteryLevel.value > 10 -> Color.Yellow
                                            else -> Color.Red
                                        },
                                        topLeft = Offset(bodyLeft, fillHeight),
                                        size = Size(bodyRight - bodyLeft, bodyBottom - fillHeight),
                                    )
                                }
                            }
                        )

                        Spacer(Modifier.width(8.dp))

                        BasicText(
                            text = "${batteryLevel.value}%",
                            style = TextStyle(
                                color = when {
                                    batteryLevel.value > 20 -> Color.hsl(0f, 0f, 0.47f)
                                    batteryLevel.value > 10 -> Color.hsl(30f, 1f, 0.50f)
                                    else -> Color.Red
                                },
                                fontSize = 16.sp,
                                fontWeight = FontWeight.Bold
                            ),
                        )
                    }
                }
            }
        }
    }
}
