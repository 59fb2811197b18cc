package com.galteBex.gxDisplay

import android.app.AlertDialog
import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.WindowManager
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.material3.DrawerValue
import androidx.compose.material3.rememberDrawerState
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import androidx.work.Data
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import com.galteBex.gxDisplay.ui.theme.ThemeMode
import com.galteBex.gxDisplay.ui.theme.VCTheme
import org.mozilla.geckoview.GeckoSession

class MainActivity: ComponentActivity() {
    val TAG = "MainActivity"

    private var isWizardLaunched = false

    var webLoaded = mutableStateOf(false)
    // True while a load failure is being shown.
    var webViewError = mutableStateOf(false)
    // The target currently being connected to, for display.
    val connectingTo = mutableStateOf<Connecting?>(null)
    lateinit var deviceRegistry: DeviceRegistry
    var themeMode = mutableStateOf(ThemeMode.System)
    lateinit var kioskHelper: KioskHelper
    private lateinit var mDevicePolicyManager: DevicePolicyManager

    private lateinit var mAdminComponentName: ComponentName

    private lateinit var screenLockReceiver: ScreenLockReceiver
    lateinit var connectionManager: ConnectionManager
    lateinit var geckoSession: GeckoSession
    private var screenLocked = false
    /**
     * Stored in seconds, not milliseconds.
     */
    private var screenLockedTimestamp = 0L

    private var currentUrl: String? = null
    private val blankCheckHandler = Handler(Looper.getMainLooper())
    private val gpuPollMs = 1500L
    lateinit var vrmStore: VrmStore
    /**
     * 0 means no load has been asked for since this activity was created.
     */
    private var loadAskedAt = 0L

    private val sessionReassertDelayMs = 2000L
    var askAutoUpdate = mutableStateOf(false)
    val installationSwipeEnabled = mutableStateOf(false)
    val downloadPercent = mutableStateOf<Int?>(null) // null = no download in progress
    val touchLockEngaged = mutableStateOf(false)
    val touchUnlockedForNow = mutableStateOf(false)
    val touchUnlocking = mutableStateOf(false)

    private val startWizzardForResult: ActivityResultLauncher<Intent> =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { }

    /**
     * Checks the page load every gpuPollMs (1500 ms) by reposting itself after each run. The first
     * run is posted from onCreate on the main looper, so it cannot start before onCreate has
     * returned.
     */
    private val gpuWatch = object : Runnable {
        override fun run() {
            checkLoading()
            blankCheckHandler.postDelayed(this, gpuPollMs)
        }
    }

    @android.annotation.SuppressLint("NewApi")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without a saved bundle, or without the key, the default false is kept.
        webLoaded.value = savedInstanceState?.getBoolean("webLoaded") ?: webLoaded.value
        touchLockEngaged.value = isTouchLockEnabled()
        installationSwipeEnabled.value = isInstallationSwipeEnabled()
        // Clears any temporary touch unlock so the touch lock holds again after the screen goes
        // off.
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
        // The receiver is registered before connectionManager is assigned, so the isInitialized
        // check avoids an UninitializedPropertyAccessException.
        val screenUnlocked: () -> Unit = {
            Log.d("ScreenLock", "Screen Unlocked")
            if (::connectionManager.isInitialized) {
                connectionManager.onScreenOn()
            }
            scheduleBlankCheck("wake")
            disarmMqttWatch()
        }
        screenLockReceiver = ScreenLockReceiver(onScreenOff = screenOff, onScreenOn = screenUnlocked)

        val filter = IntentFilter()
        filter.addAction(Intent.ACTION_SCREEN_OFF)
        filter.addAction(Intent.ACTION_SCREEN_ON)
        filter.addAction(Intent.ACTION_USER_PRESENT)

        // Screen on and off broadcasts reach only receivers registered at runtime, so this
        // registration is needed.
        registerReceiver(screenLockReceiver, filter)
        acquireMulticastLock()

        mAdminComponentName = DeviceOwnerReceiver.getComponentName(this)
        mDevicePolicyManager = getSystemService(DEVICE_POLICY_SERVICE) as DevicePolicyManager

        kioskHelper = KioskHelper(this)

        startWifiWatchdog()

        val isAdmin = isAdmin()
        // The calls in this branch need the device owner privileges that isAdmin() reports.
        if(isAdmin) {
            kioskHelper.setupAsLauncher()
            kioskHelper.setPermisions()
            setKeyGuardEnabled(false)
            setLockTask(true, isAdmin)
            acquireWakeLock()
            mDevicePolicyManager.setStatusBarDisabled(mAdminComponentName, true)
            val foregroundServiceIntent = Intent(this, WakeUpForegroundService::class.java)
            ContextCompat.startForegroundService(this, foregroundServiceIntent)
            // setShowWhenLocked exists from API 27 (O_MR1). Older releases fall back to the window
            // flags.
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
            requestWriteSettingsPermission(this)
        }

        val prefs = getSharedPreferences("DeviceOwnerPrefs", Context.MODE_PRIVATE)
        // A missing value becomes "", so the checks below compare with the empty string, not null.
        val configuredIP = prefs.getString("cerboIP", null) ?: ""
        val configuredSerial = prefs.getString("cerboSERIAL", null) ?: ""

        val configuredWifiSSID = prefs.getString("cerboWifiSSID", null) ?: ""
        val configuredWifiPassword = prefs.getString("cerboWifiPassword", null) ?: ""
        val isFirstExecution = prefs.getBoolean("firstExecution", true)

        if (isFirstExecution) {
            // firstExecution is cleared before the Wi-Fi join is tried. A failed join is therefore
            // not retried, but displaySetupPending keeps display setup retrying.
            prefs.edit().putBoolean("firstExecution", false)
                .putBoolean("displaySetupPending", true)
                .apply()
            if (isAdmin) {
                try {
                    // The join is tried only when both SSID and password are set.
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
                // A false result or an exception leaves displaySetupPending set, so setup runs
                // again on the next start.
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

        setKeepScreenOn(isKeepScreenOnEnabled())
        setAutorotate(isAutorotateEnabled())
        applyAutoUpdateSchedule(isAutoUpdateEnabled())
        // Stays true until the auto-update question has been asked once.
        askAutoUpdate.value = !AutoUpdate.hasBeenAsked(this)

        // Register update callback that shows an alert when an update is available.
        GlobalListenerRegistry.addUpdateListener { updateInfo ->
            runOnUiThread {
                System.out.println("UpdateWorker updateAvailable ${updateInfo.version}")
                // With admin rights the APK is fetched through WorkManager. Otherwise the URL is
                // opened with ACTION_VIEW for the user to handle.
                if (isAdmin) {
                    AlertDialog.Builder(this)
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
                    AlertDialog.Builder(this)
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
                // A blank error is treated as no error text, so the generic message is shown
                // instead of an empty detail.
                var error_nullable: String? = error
                if (error_nullable != null)
                    if (error_nullable.isBlank())
                        error_nullable = null
                // Any install result ends the progress display.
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

        GlobalListenerRegistry.addDownloadProgressListener { percent ->
            runOnUiThread { downloadPercent.value = percent }
        }

        GlobalListenerRegistry.addDownloadListener { success, error ->
            runOnUiThread {
                // Any download result, success or failure, ends the progress display.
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

        geckoSession = createGeckoSession(this)
        blankCheckHandler.postDelayed(gpuWatch, gpuPollMs)

        vrmStore = VrmStore(this)
        deviceRegistry = DeviceRegistry(this)
        themeMode.value = ThemeMode.stored(this)
        GeckoSingleton.applyColorScheme(this, themeMode.value)
        // onTarget picks one way to load, in order: recreate after a load that left no page,
        // recreate while the error screen is up, reload if already at that URL, otherwise loadUri.
        connectionManager = ConnectionManager(
            context = this,
            scope = lifecycleScope,
            onTarget = { url ->
                Log.d(TAG, "loading ${if (url.startsWith("https://vrm.")) "the VRM console" else url}")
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
                    url == currentUrl -> {
                        Log.d(TAG, "already at that address, reloading it")
                        geckoSession.reload()
                    }
                    else -> geckoSession.loadUri(url)
                }
            },
            recentDisplays = { ip ->
                val now = System.currentTimeMillis()
                (getMDnsAsyncModel().devices.value ?: emptyList())
                    .filter { it.ipAddress == ip && it.serial.isNotEmpty() }
                    .map { Sighting(it.serial, now - it.resolvedAtMs) }
            },
            webReachable = { webLoaded.value && !webViewError.value },
            isLoading = { loadInFlight() },
        ).also {
            it.start()
        }
        enrichPairedDeviceOverSsdp()
        getMDnsAsyncModel().setSerialFilter(configuredSerial, configuredIP)

        getMDnsAsyncModel().deviceStatus.observe(this) { status: String? ->
            status?.let {
                System.out.println("MDNSSERVICE CALLBACK device available with status: $it")
            } ?: System.out.println("MDNSSERVICE CALLBACK device not available")
        }

        // Forwards new addresses to connectionManager, which is assigned above. This observer must
        // stay after that assignment.
        getMDnsAsyncModel().ipChangedEvent.observe(this) { (serial, newIp) ->
            System.out.println("MDNSSERVICE CALLBACK IP Changed for serial: $serial, new IP: $newIp")
            connectionManager.onGxAddressFound(newIp, serial)
        }

        getMDnsAsyncModel().discoverVictronDevices()

        System.out.println("MDNSSERVICE START MAIN ACTIVITY: ${getMDnsAsyncModel()}")

        setContent {

            val drawerState = rememberDrawerState(DrawerValue.Closed)
            val scope = rememberCoroutineScope()
            val scope2 = rememberCoroutineScope()
            val isScrolling = remember { mutableStateOf(false) }
            val scrollingOffset = remember { mutableStateOf(false) }
            // Restarts whenever touchUnlocking changes, and the previous run is cancelled.
            LaunchedEffect(key1 = touchUnlocking.value) {
                val unlocking = touchUnlocking.value
                touchUnlockEffect( unlocking)
            }

            val pinManager = remember { PinManager(this) }
            val showBat = remember { mutableStateOf(getShowBatteryPreference(this)) }
            val touchStartRawX = intArrayOf(0)

            VCTheme(themeMode.value) {
            screenContent(drawerState, this, pinManager, scope, touchStartRawX, configuredSerial,
                configuredIP, showBat, scrollingOffset, isScrolling, scope2)
            }

        }

        // The wizard opens only when no Wi-Fi, IP, serial or VRM account is configured. When Wi-Fi
        // is configured, setIp is not called here.
        if (configuredWifiSSID == "" && configuredWifiPassword == "") {
            if (configuredIP == "" && configuredSerial == "") {
                if (!vrmStore.isConfigured()) {
                    // isWizardLaunched is not saved in the instance state, so a recreated activity
                    // starts with it false.
                    if (!isWizardLaunched) {
                        val intent = Intent(this, SetupWizard::class.java)
                        startWizzardForResult.launch(intent)
                        isWizardLaunched = true
                    }
                } else {
                    // Both IP and serial are empty on this path; only VRM is configured.
                    setIp(configuredIP)
                }
            } else {
                setIp(configuredIP)
            }
        }

        // Enable immersive full-screen mode.
        setImmersiveMode(true)
    }

}
