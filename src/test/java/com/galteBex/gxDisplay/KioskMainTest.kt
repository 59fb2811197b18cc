/*
 * Robolectric tests that launch MainActivity through its launch intent, either as device owner or
 * not, and check the kiosk policies, the provisioned Wi-Fi suggestion, the screen timeout and the
 * timed Wi-Fi recovery. Each test seeds the "DeviceOwnerPrefs" preferences and the WifiManager
 * shadow before calling start(), because the activity reads them as it is set up. Timing is driven
 * by advancing the paused main looper's clock, so recovery steps can be checked at exact offsets
 * after a loss. The controller of the running activity is kept in started, so tearDown can end it
 * and idle whatever it left posted.
 */
package com.galteBex.gxDisplay

import android.app.AppOpsManager
import android.app.admin.DevicePolicyManager
import android.content.Context
import android.net.ConnectivityManager
import android.net.wifi.SupplicantState
import android.net.wifi.WifiConfiguration
import android.net.wifi.WifiManager
import android.os.Looper
import android.os.Process
import android.provider.Settings
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowPowerManager
import org.robolectric.shadows.ShadowWifiInfo

/** What MainActivity does as a kiosk: device-owner policies, the provisioned Wi-Fi, Wi-Fi recovery. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1024dp-h600dp-land-mdpi", shadows = [DeviceOwnerShadow::class])
class KioskMainTest {
    private val app = RuntimeEnvironment.getApplication()
    private val prefs = app.getSharedPreferences("DeviceOwnerPrefs", Context.MODE_PRIVATE)
    private val wm = app.getSystemService(Context.WIFI_SERVICE) as WifiManager
    /**
     * A getter, so each use fetches the shadow of the main looper afresh instead of capturing it
     * at construction.
     */
    private val looper get() = shadowOf(Looper.getMainLooper())
    /**
     * Null until start() runs. The restart in firstStartAddsProvisionedNetworkAndSetsUpDisplayOnce
     * overwrites it, so tearDown ends only the second activity.
     */
    private var started: ActivityController<MainActivity>? = null

    /**
     * With the choreographer paused, frames are produced only as the looper clock advances, so the
     * idleFor offsets in the recovery test are the only source of time.
     */
    @Before
    fun setUp() = ShadowChoreographer.setPaused(true)

    @After
    fun tearDown() {
        // Safe calls skip tests that never started an activity; idling afterwards runs callbacks
        // posted during destroy before the next test.
        started?.pause()?.stop()?.destroy()
        looper.idle()
    }

    /** Starts MainActivity as Android's launcher does; provisioning made the app device owner or not. */
    private fun start(deviceOwner: Boolean): MainActivity {
        // When this is skipped, the DevicePolicyManager shadow reports no device owner, which
        // gives the non-owner path.
        if (deviceOwner) shadowOf(app.getSystemService(DevicePolicyManager::class.java))
            .setDeviceOwner(DeviceOwnerReceiver.getComponentName(app))
        // The host setup runs before the activity is built, as in MainActivityTest, so the
        // activity starts in the same environment as the app's own start command.
        StartApp.hostSetup(app)
        // setup() drives create, start, resume and visible in order, and the intent is the
        // package's launch intent.
        started = Robolectric.buildActivity(MainActivity::class.java,
            app.packageManager.getLaunchIntentForPackage(app.packageName)).setup()
        return started!!.get()
    }

    /**
     * WifiConfiguration wants the SSID in double quotes. The returned network id is what the
     * assertions compare against.
     */
    private fun saved(ssid: String) = wm.addNetwork(WifiConfiguration().apply { SSID = "\"$ssid\"" })

    /** The radio is on saved network [id], associated or not. */
    private fun onNetwork(id: Int, associated: Boolean) = shadowOf(wm).setConnectionInfo(ShadowWifiInfo.newInstance().also {
        val info = Shadow.extract<ShadowWifiInfo>(it)
        info.setNetworkId(id)
        info.setSupplicantState(if (associated) SupplicantState.COMPLETED else SupplicantState.DISCONNECTED)
    })

    @Test
    fun deviceOwnerLocksTaskDisablesKeyguardAndStatusBarRunsServiceAndHoldsWakeLock() {
        val activity = start(deviceOwner = true)
        val dpm = activity.getSystemService(DevicePolicyManager::class.java)!!
        assertTrue(app.packageName in dpm.getLockTaskPackages(DeviceOwnerReceiver.getComponentName(app)))
        assertTrue(shadowOf(activity).isLockTask)
        val policy = Shadow.extract<DeviceOwnerShadow>(dpm)
        assertTrue(policy.keyguardDisabled && policy.statusBarDisabled)
        assertTrue(shadowOf(app).allStartedServices.any { it.component?.className == WakeUpForegroundService::class.java.name })
        val lock = ShadowPowerManager.getLatestWakeLock()
        // Comparing a pair checks the tag and the held state in a single assertion.
        assertEquals("MyApp::MyWakeLockTag" to true, shadowOf(lock).tag to lock.isHeld)
    }

    @Test
    fun notDeviceOwnerAsksForWriteSettingsInstead() {
        // MODE_ERRORED on WRITE_SETTINGS leaves the app without that permission, which should send
        // it to the settings screen.
        shadowOf(app.getSystemService(AppOpsManager::class.java)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
            Process.myUid(), app.packageName, AppOpsManager.MODE_ERRORED)
        val activity = start(deviceOwner = false)
        // Drains every started activity intent into a list; the list is also the failure message,
        // so a miss shows what was started instead.
        val asked = generateSequence { shadowOf(app).nextStartedActivity }.map { it.action to it.dataString }.toList()
        assertTrue(asked.toString(), Settings.ACTION_MANAGE_WRITE_SETTINGS to "package:${app.packageName}" in asked)
        assertFalse(shadowOf(activity).isLockTask)
    }

    @Test
    fun firstStartAddsProvisionedNetworkAndSetsUpDisplayOnce() {
        // commit() writes synchronously, so the values are in place when start() reads them.
        prefs.edit().putString("cerboWifiSSID", "GX-LAN").putString("cerboWifiPassword", "secret123").commit()
        start(deviceOwner = true)
        val suggestion = wm.networkSuggestions.single()
        assertEquals("GX-LAN" to "secret123", suggestion.ssid to suggestion.passphrase)
        // 300000 ms is five minutes, the timeout the first start writes.
        assertEquals(300000, Settings.System.getInt(app.contentResolver, Settings.System.SCREEN_OFF_TIMEOUT))

        // The user changes the timeout to 60000 and the app restarts with the same preferences;
        // the second start must not add another suggestion or reset the timeout.
        Settings.System.putInt(app.contentResolver, Settings.System.SCREEN_OFF_TIMEOUT, 60000)
        started!!.pause().stop().destroy()
        start(deviceOwner = true)
        assertEquals(1, wm.networkSuggestions.size)
        assertEquals(60000, Settings.System.getInt(app.contentResolver, Settings.System.SCREEN_OFF_TIMEOUT))
    }

    @Test
    fun wifiLostEnablesSavedThenTriesEachAndStopsWhenWifiIsBack() {
        // Three saved networks; addNetwork hands back their ids in creation order.
        val home = saved("Home")
        val gx = saved("GX-LAN")
        val cafe = saved("Cafe")
        // Nothing listens on this loopback address: each connection check logs a failed probe.
        prefs.edit().putString("lastGoodSsid", "Cafe").putString("cerboWifiSSID", "GX-LAN")
            .putString("cerboIP", "127.0.0.9").commit()
        // The radio is associated with Home before start, so the activity starts with Wi-Fi up and
        // the watchdog has nothing to recover yet.
        onNetwork(home, associated = true)
        start(deviceOwner = false)
        looper.idle()
        // The only network callback registered on ConnectivityManager is taken as the activity's
        // Wi-Fi watchdog.
        val watchdog = shadowOf(app.getSystemService(ConnectivityManager::class.java)).networkCallbacks.single()
        val network = ShadowNetwork.newInstance(1)

        // Disassociates before reporting the loss, so recovery sees the radio off any network.
        onNetwork(home, associated = false)
        watchdog.onLost(network)
        // Trace: 4.9 s after the loss no saved network is enabled, and at 5.0 s all three are, so
        // recovery waits 5 s. The last enable is Cafe without disabling others, matching
        // lastGoodSsid. Within 20 s more, Cafe is forced alone, and within 15 s after that, GX-LAN
        // is forced alone.
        looper.idleFor(Duration.ofMillis(4_900))
        assertFalse(listOf(home, gx, cafe).any { shadowOf(wm).isNetworkEnabled(it) })
        looper.idleFor(Duration.ofMillis(100))
        assertTrue(listOf(home, gx, cafe).all { shadowOf(wm).isNetworkEnabled(it) })
        // The pair is the network id and the disableOthers flag of the last enableNetwork call;
        // true means the network was forced alone.
        fun forced() = shadowOf(wm).lastEnabledNetwork.let { it.first to it.second }
        assertEquals(cafe to false, forced())
        looper.idleFor(Duration.ofSeconds(20))
        assertEquals(cafe to true, forced())
        looper.idleFor(Duration.ofSeconds(15))
        assertEquals(gx to true, forced())

        // Associating with GX-LAN before onAvailable lets the watchdog see Wi-Fi back on the
        // provisioned network.
        onNetwork(gx, associated = true)
        // A probe counts as a VRMSWITCH log line for the loopback GX address, which is how a
        // connection check becomes visible to the test.
        fun probes() = ShadowLog.getLogsForTag("VRMSWITCH").count { it.msg.startsWith("local probe https://127.0.0.9/") }
        // Idles and sleeps a few rounds first, so probes already under way land in the baseline
        // rather than being credited to onAvailable.
        repeat(5) { looper.idle(); Thread.sleep(100) }
        val before = probes()
        watchdog.onAvailable(network)
        // Idles and sleeps in turn, giving up after 50 rounds (about 5 s of wall time), until a
        // new probe shows up.
        for (i in 0 until 50) {
            looper.idle()
            if (probes() > before) break
            Thread.sleep(100)
        }
        assertTrue(probes() > before)
        looper.idleFor(Duration.ofSeconds(1))
        // Recovery has stopped: only a new loss starts it again.
        onNetwork(gx, associated = false)
        // 16 s passes with GX-LAN disassociated but no onLost call, and the last forced network is
        // still GX-LAN, so no recovery step ran.
        looper.idleFor(Duration.ofSeconds(16))
        assertEquals(gx to true, forced())
    }
}
