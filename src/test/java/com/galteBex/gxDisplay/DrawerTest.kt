package com.galteBex.gxDisplay

import android.app.AlarmManager
import android.app.Application
import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.BatteryManager
import android.os.Looper
import android.os.SystemClock
import android.provider.Settings
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import androidx.startup.AppInitializer
import androidx.startup.InitializationProvider
import androidx.test.core.app.ApplicationProvider
import androidx.work.WorkManager
import androidx.work.impl.WorkManagerImpl
import com.galteBex.gxDisplay.ui.theme.ThemeMode
import java.time.Duration
import kotlin.math.abs
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers
import stubs.gxdevice.GxDevice

/** The settings drawer's jobs, in MainActivity as the start command starts it (a tall screen: all rows fit). */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1024dp-h2400dp-mdpi")
class DrawerTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val prefs = app.getSharedPreferences("DeviceOwnerPrefs", Context.MODE_PRIVATE)
    private var started: ActivityController<MainActivity>? = null

    @Before
    fun setUp() = ShadowChoreographer.setPaused(true)

    @After
    fun tearDown() {
        started?.pause()?.stop()?.destroy()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Starts the app with a GX address stored (nothing listens on 127.0.0.9 unless given) and [pin] set. */
    private fun start(pin: String? = null, gx: String = "127.0.0.9"): MainActivity {
        prefs.edit().putString("cerboIP", gx).apply { if (pin != null) putString("PIN", pin) }.commit()
        StartApp.hostSetup(app)
        started = Robolectric.buildActivity(MainActivity::class.java, app.packageManager.getLaunchIntentForPackage(app.packageName)).setup()
        StartApp.settle()
        return started!!.get()
    }

    private fun run(ms: Long) = repeat((ms / 100).toInt()) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        Thread.sleep(100)
    }

    private var downAt = 0L
    private fun touch(action: Int, x: Float, y: Float) {
        val now = SystemClock.uptimeMillis()
        if (action == MotionEvent.ACTION_DOWN) downAt = now
        started!!.get().window.decorView.dispatchTouchEvent(MotionEvent.obtain(downAt, now, action, x, y, 0))
        StartApp.settle()
    }

    /** Holds the bottom-left corner for 4.5 s (the hold counts the wall clock). */
    private fun holdCorner() {
        val h = started!!.get().window.decorView.height - 20f
        touch(MotionEvent.ACTION_DOWN, 20f, h)
        run(4500)
        touch(MotionEvent.ACTION_UP, 20f, h)
    }

    private fun views(v: View): List<View> =
        listOf(v) + if (v is ViewGroup) (0 until v.childCount).flatMap { views(v.getChildAt(it)) } else emptyList()
    private fun tree(n: SemanticsNode): List<SemanticsNode> = listOf(n) + n.children.flatMap { tree(it) }
    private fun nodes() = StartApp.windows().flatMap { views(it) }.filterIsInstance<ViewRootForTest>()
        .flatMap { tree(it.semanticsOwner.unmergedRootSemanticsNode) }
    private fun has(n: SemanticsNode, label: String) =
        tree(n).any { c -> c.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text == label } }

    /** Clicks the innermost clickable element showing [label], also in a drawer that has closed since. */
    private fun tap(label: String) {
        nodes().last { SemanticsActions.OnClick in it.config && has(it, label) }.config[SemanticsActions.OnClick].action!!()
        repeat(5) { StartApp.settle() }
    }

    /** Clicks the switch beside the title [label] (a row has no semantics node of its own). */
    private fun toggle(label: String) {
        fun SemanticsNode.y() = positionInRoot.y + size.height / 2
        val title = nodes().last { has(it, label) }.y()
        nodes().filter { SemanticsProperties.ToggleableState in it.config }.minBy { abs(it.y() - title) }.config[SemanticsActions.OnClick].action!!()
        repeat(5) { StartApp.settle() }
    }

    /** Whether [text] is in the app's composition, on screen or not (a closed drawer lies left of it). */
    private fun present(text: String) = nodes().any { has(it, text) }

    private fun type(text: String) {
        nodes().last { SemanticsActions.SetText in it.config }.config[SemanticsActions.SetText].action!!(AnnotatedString(text))
        StartApp.settle()
    }

    private fun shows(text: String) = text in StartApp.texts()

    private fun drawerOpen() = shows("Settings")

    @Test
    fun cornerHoldAsksForThePinAndOnlyTheRightOneOpensTheDrawer() {
        start(pin = "1234")
        holdCorner()
        assertTrue(shows("Verify PIN"))
        type("9999")
        tap("VERIFY")
        assertEquals("Incorrect PIN", ShadowToast.getTextOfLatestToast())
        assertTrue(shows("Verify PIN"))
        assertFalse(drawerOpen())
        type("1234")
        tap("VERIFY")
        assertTrue(drawerOpen())
        assertFalse(shows("Verify PIN"))
    }

    @Test
    fun cornerHoldWithoutPinOpensTheDrawerAtOnce() {
        start()
        holdCorner()
        assertTrue(StartApp.sees("Settings"))
        assertFalse(shows("Verify PIN"))
    }

    @Test
    fun displaySwitchesStoreTheirPrefAndTakeEffect() {
        app.sendStickyBroadcast(Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 80).putExtra(BatteryManager.EXTRA_SCALE, 100))
        val activity = start()
        toggle("Keep screen on")
        assertTrue(prefs.getBoolean("setKeepScreenOn", false))
        assertTrue(activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0)
        toggle("Autorotate")
        assertTrue(prefs.getBoolean("setAutorotate", false))
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR, activity.requestedOrientation)

        assertFalse(shows("80%"))
        toggle("Show battery status")
        assertTrue(prefs.getBoolean("showBattery", false))
        assertTrue(shows("80%"))
        toggle("Show battery status")
        assertFalse(prefs.getBoolean("showBattery", true))
        assertFalse(shows("80%"))

        // A swipe in from the right edge opens the installation switcher only over the strip.
        fun swipe(): Boolean {
            touch(MotionEvent.ACTION_DOWN, 1020f, 1200f)
            for (x in 1000 downTo 880 step 20) touch(MotionEvent.ACTION_MOVE, x.toFloat(), 1200f)
            touch(MotionEvent.ACTION_UP, 880f, 1200f)
            return activity.installationPanelOpen.value
        }
        assertFalse(swipe())
        toggle("Quick installation switch")
        assertTrue(prefs.getBoolean("setInstallationSwipe", false))
        assertTrue(swipe())
    }

    @Test
    fun updateSwitchesAndCheckForUpdates() {
        ReflectionHelpers.setStaticField(AppInitializer::class.java, "sInstance", null)
        WorkManagerImpl.setDelegate(null)
        Robolectric.setupContentProvider(InitializationProvider::class.java)
        start()
        val alarms = shadowOf(app.getSystemService(AlarmManager::class.java))
        // On unless answered otherwise.
        toggle("Auto update check")
        assertFalse(AutoUpdate.isEnabled(app))
        assertEquals(0, alarms.scheduledAlarms.size)
        toggle("Auto update check")
        assertTrue(AutoUpdate.isEnabled(app))
        assertEquals(1, alarms.scheduledAlarms.size)

        toggle("Beta updates")
        assertTrue(prefs.getBoolean("betaFeed", false))

        tap("Check for updates")
        assertEquals(1, WorkManager.getInstance(app).getWorkInfosForUniqueWork("update_worker").get().size)
    }

    @Test
    fun lockTouchIgnoresTouchesUntilFiveTapsAndThePin() {
        val gx = GxDevice.start("127.0.0.4", "HQ0000DRAW1", "c0619ab0dd01", "drawer-test")
        try {
            val activity = start(pin = "1234", gx = gx.address)
            run(100) // the wall clock moves on so that the page's load completes
            assertTrue((0 until 100).any { run(100); activity.webLoaded.value })
            var touches = 0
            activity.geckoViewState.value!!.setOnTouchListener { _, _ -> touches++; false }

            holdCorner()
            type("1234")
            tap("VERIFY")
            assertTrue(StartApp.sees("Settings"))
            toggle("Lock touch")
            assertTrue(prefs.getBoolean("setTouchLock", false))
            StartApp.settle()
            run(500)
            assertFalse(drawerOpen())

            fun tapMiddle() {
                touch(MotionEvent.ACTION_DOWN, 500f, 1000f)
                touch(MotionEvent.ACTION_UP, 500f, 1000f)
            }
            repeat(4) { tapMiddle() }
            assertEquals(0, touches)
            assertFalse(shows("Verify PIN"))
            tapMiddle()
            assertTrue(shows("Verify PIN"))
            type("1234")
            tap("VERIFY")
            assertTrue(shows("Enabling touch"))
            run(1200)
            assertFalse(shows("Enabling touch"))
            tapMiddle()
            assertTrue(touches > 0)
            // Unlocked until the screen goes off.
            app.sendBroadcast(Intent(Intent.ACTION_SCREEN_OFF))
            StartApp.settle()
            touches = 0
            tapMiddle()
            assertEquals(0, touches)
        } finally {
            gx.stop()
        }
    }

    @Test
    fun themeCyclesAutoLightDarkAndTheWebContentFollows() {
        val activity = start()
        for (mode in listOf(ThemeMode.Light, ThemeMode.Dark, ThemeMode.Auto)) {
            tap("Theme")
            assertEquals(mode, ThemeMode.stored(app))
            assertEquals(mode, activity.themeMode.value)
            assertTrue(present(mode.label()))
            assertEquals("preferred colour scheme: ${mode.label()}", ShadowLog.getLogsForTag("GeckoViewDebug").last { "colour" in it.msg }.msg)
            val loaded = ShadowLog.getLogsForTag("MainActivity").last { it.msg.startsWith("loading ") }.msg
            assertEquals(mode != ThemeMode.Auto, loaded.contains("colorScheme=${mode.name.lowercase()}"))
        }
    }

    @Test
    fun rowsReloadOpenTheExplorerAndAskAndroidForItsScreens() {
        prefs.edit().putString("cerboSERIAL", "HQ0000DRAW2").putString("cerboPORTALID", "c0619ab0dd02")
            .putString("cerboFIRMWARE", "v3.50").commit()
        val activity = start()
        fun reloads(row: String) {
            val session = activity.geckoSession
            tap(row)
            assertTrue(session !== activity.geckoSession)
        }
        reloads("Showing the local GX")
        reloads("Reload display")
        fun asks(row: String) = tap(row).let { shadowOf(app).nextStartedActivity }
        assertEquals(MdnsExplorer::class.java.name, asks("Installation").component?.className)
        assertEquals(Settings.ACTION_WIFI_SETTINGS, asks("Wi-Fi settings").action)
        assertEquals(Settings.ACTION_SETTINGS, asks("Android settings").action)

        assertFalse(present("Portal id"))
        tap("Paired GX")
        for (detail in listOf("Serial", "HQ0000DRAW2", "Portal id", "c0619ab0dd02", "Venus", "v3.50", "Address", "127.0.0.9"))
            assertTrue(detail, present(detail))
    }

    @Test
    fun customUrlLoadStoresAndLoadsItCancelChangesNothing() {
        start()
        val before = prefs.getString("cerboURL", null)
        tap("Custom URL")
        type("https://127.0.0.9/custom/")
        tap("CANCEL")
        assertEquals(before, prefs.getString("cerboURL", null))

        tap("Custom URL")
        assertTrue(shows("Custom URL") && shows("URL"))
        type("https://127.0.0.9/custom/")
        tap("LOAD")
        assertEquals("https://127.0.0.9/custom/", prefs.getString("cerboURL", null))
        assertTrue(ShadowLog.getLogsForTag("MainActivity").any { it.msg == "loading https://127.0.0.9/custom/" })
    }

    @Test
    @Config(shadows = [DeviceOwnerShadow::class])
    fun factoryResetWipesTheDeviceOnlyAfterYesOnBothDialogs() {
        val dpm = Shadow.extract<DeviceOwnerShadow>(app.getSystemService(DevicePolicyManager::class.java))
        dpm.setDeviceOwner(ComponentName(app, DeviceOwnerReceiver::class.java))
        start()
        tap("Factory reset")
        tap("NO")
        tap("Factory reset")
        tap("YES")
        tap("NO")
        assertEquals(0, dpm.wipeDeviceCalls)
        tap("Factory reset")
        tap("YES")
        tap("YES, I AM SURE")
        // SDK 35: wipeDevice, as wipeData refuses the system user from Android 14 on.
        assertEquals(1 to 0L, dpm.wipeDeviceCalls to dpm.wipeCalledTimes)
    }
}
