package com.galteBex.gxDisplay

import android.app.Activity
import android.app.ActivityManager
import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ActivityInfo
import android.graphics.Color
import android.net.Uri
import android.net.wifi.WifiManager
import android.os.BatteryManager
import android.os.PowerManager
import android.provider.Settings
import android.util.Log
import android.view.View
import android.view.WindowInsets
import android.view.WindowInsetsController
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.compose.runtime.mutableStateOf
import androidx.core.content.edit
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import org.mozilla.geckoview.GeckoSession

class MainActivity : ComponentActivity() {
    private var wakeLock: PowerManager.WakeLock? = null
    private var wifiWakeLock: WifiManager.MulticastLock? = null
    val TAG: String = MainActivity::class.java.simpleName

    private fun acquireMulticastLock() {
        val wifi = applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
        wifiWakeLock = wifi.createMulticastLock("GxDisplay::WifiLock")

        // Reference counted: each acquire needs its own release before multicast filtering comes
        // back on.
        wifiWakeLock?.setReferenceCounted(true)
        wifiWakeLock?.acquire()
    }

    private fun releaseWakeLock() {
        wakeLock?.release()
    }


    private lateinit var mDevicePolicyManager: DevicePolicyManager
    private lateinit var mAdminComponentName: ComponentName

    private fun setLockTask(start: Boolean, isDO: Boolean) {
        // Only a device owner may set the lock-task allowlist. Starting allows this app plus the
        // listed packages; stopping passes an empty list.
        if (isDO)
            mDevicePolicyManager.setLockTaskPackages(
                mAdminComponentName, if (start)
                    arrayOf(packageName, "com.android.settings", "dev.example.wifiwizard")
                else
                    arrayOf()
            )
        if (start) {
            // Lock-task features exist from API 28. GLOBAL_ACTIONS keeps the power-button menu
            // usable while pinned.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P)
                mDevicePolicyManager.setLockTaskFeatures(mAdminComponentName, DevicePolicyManager.LOCK_TASK_FEATURE_GLOBAL_ACTIONS)
            startLockTask()
        } else {
            stopLockTask()
        }
    }

    private fun setKeyGuardEnabled( enable: Boolean) {
        // The device-policy call takes "disabled", so the flag is inverted.
        mDevicePolicyManager.setKeyguardDisabled(mAdminComponentName, !enable)
    }

    private fun setImmersiveMode(enable: Boolean) {
        if (enable) {
            val decorView = window.decorView.rootView
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            window.statusBarColor = Color.TRANSPARENT
            window.navigationBarColor = Color.TRANSPARENT
            WindowCompat.getInsetsController(window, decorView).isAppearanceLightStatusBars = false
            WindowCompat.getInsetsController(window, decorView).isAppearanceLightNavigationBars = false
            WindowCompat.setDecorFitsSystemWindows(window, false)
            if (29 <= android.os.Build.VERSION.SDK_INT) {
                window.isNavigationBarContrastEnforced = false
            }
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R) {
                // Bars are hidden but come back briefly on a swipe from the edge.
                window.insetsController?.let {
                    it.hide(WindowInsets.Type.systemBars())
                    it.systemBarsBehavior = WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
                }
                // Whenever the bars become visible, for example after that swipe, they are hidden
                // again.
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
        if (onOff) {
            window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        } else {
            window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        }
        val sharedPref = getSharedPreferences("DeviceOwnerPrefs", Context.MODE_PRIVATE)
        with(sharedPref.edit()) {
            putBoolean("setKeepScreenOn", onOff)
            // commit() writes synchronously, so the value is on disk when this returns.
            commit()
        }
    }

    fun setAutorotate(onOff: Boolean) {
        if (onOff) {
            // The system-wide rotation setting changes only when WRITE_SETTINGS has been granted;
            // the activity orientation below is applied either way.
            if (Settings.System.canWrite(this))
                Settings.System.putInt(contentResolver, Settings.System.ACCELEROMETER_ROTATION, 1)
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR)
        } else {
            if (Settings.System.canWrite(this))
                Settings.System.putInt(this.contentResolver, Settings.System.ACCELEROMETER_ROTATION, 0)
            // With autorotate off, the screen is held in landscape.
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
        // Opens the system permission screen for this package and returns at once; the grant is
        // not known here.
        if (!Settings.System.canWrite(activity)) {
            val intent = Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS)
            intent.data = Uri.parse("package:${activity.packageName}")
            activity.startActivity(intent)
        }
    }

    fun isAutorotateEnabled(): Boolean {
        val autorotateSetting = getSharedPreferences("DeviceOwnerPrefs", Context.MODE_PRIVATE)
        return autorotateSetting.getBoolean("setAutorotate", false)
    }

    val installationSwipeEnabled = mutableStateOf(false)

    fun isInstallationSwipeEnabled(): Boolean {
        val prefs = getSharedPreferences("DeviceOwnerPrefs", Context.MODE_PRIVATE)
        return prefs.getBoolean("setInstallationSwipe", false)
    }

    fun setInstallationSwipe(onOff: Boolean) {
        installationSwipeEnabled.value = onOff
        getSharedPreferences("DeviceOwnerPrefs", Context.MODE_PRIVATE)
            .edit(commit = true) { putBoolean("setInstallationSwipe", onOff) }
    }

    val touchLockEngaged = mutableStateOf(false)
    val touchUnlockedForNow = mutableStateOf(false)
    val touchUnlocking = mutableStateOf(false)

    fun isTouchLockEnabled(): Boolean {
        val autorotateSetting = getSharedPreferences("DeviceOwnerPrefs", Context.MODE_PRIVATE)
        return autorotateSetting.getBoolean("setTouchLock", false)
    }

    fun setTouchLock(onOff: Boolean) {
        touchLockEngaged.value = onOff
        // Any temporary unlock or unlock in progress is dropped, so a changed setting starts from
        // a clean state.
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
        // The flag is stored first, then the daily check is scheduled or cancelled to match it.
        AutoUpdate.setEnabled(this, onOff)
        applyAutoUpdateSchedule(onOff)
    }

    /**
     * Schedules the daily update check when [enabled], cancels it otherwise.
     */
    private fun applyAutoUpdateSchedule(enabled: Boolean) {
        if (enabled) {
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
            putBoolean("betaFeed", onOff)
            commit()
        }
    }

    fun isBetaFeedEnabled(): Boolean {
        val prefs = getSharedPreferences("DeviceOwnerPrefs", Context.MODE_PRIVATE)
        return prefs.getBoolean("betaFeed", false)
    }

    fun isAutoUpdateEnabled(): Boolean {
        getSharedPreferences("DeviceOwnerPrefs", Context.MODE_PRIVATE)
        return AutoUpdate.isEnabled(this)
    }

    /** Throw away the session and let the connection manager reload the current target. */
    internal fun reloadGeckoSession() {
        recreateSession()
        connectionManager.reloadCurrent()
    }

    private fun recreateSession() {
        // Pending blank checks and load state are cleared first, so nothing tied to the old page
        // runs against the new session.
        cancelBlankCheck()
        loadStartedAt = 0
        currentUrl = ""
        MqttWatch.forget()
        disarmMqttWatch()
        // Closing an already closed session is avoided; the old session is closed and dismissed
        // before a new one is built.
        if (geckoSession.isOpen) {
            geckoSession.close()
        }
        GeckoSingleton.dismissSession()
        geckoSession = createGeckoSession(this)
        geckoViewState.value?.setSession(geckoSession)
    }
    private fun recreateSessionFor(url: String){
        recreateSession()
        geckoSession.loadUri(url)
    }

    /**
     * Build the session, load nothing.
     */
    private fun createGeckoSession(context: Context): GeckoSession {
        val geckoRuntime = GeckoSingleton.get(context)
        val session = GeckoSingleton.getOrCreateSession()
        session.navigationDelegate = NextPlusNavigationDelegate(context)

        session.progressDelegate = object : GeckoSession.ProgressDelegate {
            var isAboutBlank = false

            override fun onSecurityChange(
                session: GeckoSession,
                securityInfo: GeckoSession.ProgressDelegate.SecurityInformation
            ) {
                Log.d("GeckoViewDebug", "onSecurityChange: ${securityInfo.isSecure}")
            }

            override fun onPageStart(session: GeckoSession, url: String) {
                Log.d("GeckoViewDebug", "onPageStart: ${redactedUrl(url)}")
                // about:blank neither changes currentUrl nor the target shown as connecting, but
                // it still stamps loadStartedAt below.
                isAboutBlank = url == "about:blank"
                if (!isAboutBlank) {
                    currentUrl = url
                    // A new real load cancels a pending clear from an earlier failed load, so the
                    // new target is not wiped by it.
                    blankCheckHandler.removeCallbacks(clearConnecting)
                    connectingTo.value = describeTarget(url)
                }
                loadStartedAt = System.currentTimeMillis()
            }

            override fun onPageStop(session: GeckoSession, success: Boolean) {
                Log.d("GeckoViewDebug", "onPageStop: $success")
                loadStartedAt = 0
                if (!isAboutBlank) {
                    blankCheckHandler.removeCallbacks(clearConnecting)
                    if (success) connectingTo.value = null
                    // On a failed load the target is cleared after a grace period.
                    else blankCheckHandler.postDelayed(clearConnecting, connectingGraceMs)
                }
                // webLoaded is true only for a successful load of a real page; about:blank never
                // counts as loaded.
                webLoaded.value = success && !isAboutBlank
                if (webLoaded.value) {
                    rememberGoodWifi()
                    if (webViewError.value) {
                        Log.d("GeckoViewDebug", "a page loaded, taking the error screen down")
                        webViewError.value = false
                    }
                }
                // Reset here so a stop that arrives without a matching start is not taken as
                // blank.
                isAboutBlank = false
            }
        }

        session.contentDelegate = object : GeckoSession.ContentDelegate {
            override fun onFirstComposite(session: GeckoSession) {
                Log.d("GeckoViewDebug", "onFirstComposite")
                scheduleBlankCheck("composite")
                // The first composite ends the wait for the load that was asked for.
                loadAskedAt = 0L
                updateGeckoGpuPid()
            }
            override fun onPaintStatusReset(session: GeckoSession) {
                // The paint was reset; check again for a blank page.
                Log.d("GeckoViewDebug", "onPaintStatusReset, waiting for a repaint")
                scheduleBlankCheck("paint-reset")
            }

            override fun onCrash(session: GeckoSession) {
                Log.d("GeckoViewDebug", "onCrash")
                handleCrashOrKill("gecko-crash")
            }

            override fun onKill(session: GeckoSession) {
                Log.d("GeckoViewDebug", "onKill")
                handleCrashOrKill("gecko-killed")
            }
        }

        session.promptDelegate = GeckoPromptDelegate()

        // The session from getOrCreateSession may already be open; opening it twice is skipped.
        // All delegates are attached before it opens.
        if (!session.isOpen) {
            session.open(geckoRuntime)
        }


        session.setPriorityHint(GeckoSession.PRIORITY_HIGH)
        session.setActive(true)
        return session
    }

    /**
     * A null receiver returns the sticky battery broadcast without registering anything. No
     * broadcast, or EXTRA_PLUGGED of 0, counts as not plugged in; any other value (AC, USB,
     * wireless) counts as plugged.
     */
    private fun isPluggedIn() = (registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
        ?.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) ?: 0) != 0
    private fun keepGeckoSessionActive() {
        if (!isPluggedIn()) {
            Log.d("GeckoViewDebug", "Not on mains, letting gecko pause")
            return
        }
        // geckoSession is lateinit and may not be set yet when this runs.
        if (this::geckoSession.isInitialized) {
            if (geckoSession.isOpen) {
                geckoSession.setPriorityHint(GeckoSession.PRIORITY_HIGH)
                geckoSession.setActive(true)
                Log.d("GeckoViewDebug", "Keeping Gecko session active while Activity is backgrounded")
            }
        }
    }

    private var geckoCrashKillCounter = 0
    private var lastGeckoCrash = 0L
    // PID of Gecko's ":gpu" process as last seen.
    private var lastGeckoGpuPid = 0

    /**
     * Reload after a Gecko crash or kill. Once the retries are spent, either restart
     * the app or show the error screen.
     */
    fun handleCrashOrKill(reason: String = "unknown") {
        // Timestamps here are in seconds. A crash more than geckoCrashInterval after the previous
        // one starts a fresh count, so rare crashes never add up to a give-up.
        if (getTimeStampSeconds() - lastGeckoCrash > geckoCrashInterval) {
            // The last crash was long ago: start counting again.
            geckoCrashKillCounter = 0
        }
        // Stamped before counting, so every crash, including the one that spends the retries,
        // restarts the interval.
        lastGeckoCrash = getTimeStampSeconds()

        // Pre-increment makes the first crash attempt 1. If maxGeckoRecoverRetries were 3,
        // attempts 1 and 2 reload and attempt 3 gives up, so there are max minus one reloads.
        val attempt = ++geckoCrashKillCounter
        if (attempt < maxGeckoRecoverRetries) {
            Log.d("GeckoViewDebug", "recovery[$reason]: reloading, attempt $attempt")
            reloadGeckoSession()
            return
        }

        // The counter comes back to zero either way.
        geckoCrashKillCounter = 0
        if (shouldRestartForRecovery()) {
            Log.d("GeckoViewDebug", "recovery[$reason]: retries spent, restarting the process")
            restartApp()
        } else {
            Log.d("GeckoViewDebug", "recovery[$reason]: retries spent, showing the error screen")
            webViewError.value = true
        }
    }

    fun updateGeckoGpuPid() {
        val activityManager = applicationContext.getSystemService(ACTIVITY_SERVICE) as ActivityManager
        // 0 means no ":gpu" process is running, so a change to or from 0 marks that process
        // starting or going away.
        val pid = activityManager.runningAppProcesses
            .firstOrNull { it.processName == "${applicationContext.packageName}:gpu" }
            ?.pid
            ?: 0

        val last = lastGeckoGpuPid
        if (pid != last) {
            Log.d(TAG, "Gecko GPU PID changed from $last to $pid")
            lastGeckoGpuPid = pid
        }
    }

}
