package com.galteBex.gxDisplay

import android.app.Application
import android.app.admin.DevicePolicyManager
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import java.security.Permission
import java.time.Duration
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.mozilla.geckoview.GeckoSession
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowLog
import org.robolectric.util.ReflectionHelpers
import stubs.gxdevice.GxDevice

/** Keeping the GX page alive: crash/kill recovery, the blank-page check, the MQTT-silence watch. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1024dp-h600dp-land-mdpi")
class KeepAliveTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    /**
     * Null when a test never calls startOnGx; tearDown then skips the lifecycle calls.
     */
    private var started: ActivityController<MainActivity>? = null
    private var gx: GxDevice? = null

    @Before
    fun setUp() = ShadowChoreographer.setPaused(true)

    @After
    fun tearDown() {
        System.setSecurityManager(null)
        started?.pause()?.stop()?.destroy()
        shadowOf(Looper.getMainLooper()).idle()
        gx?.stop()
        // MqttWatch is a shared object whose readings would otherwise carry into the next test.
        MqttWatch.forget()
    }

    /** Starts the app on the GX stand-in and waits for its page. */
    private fun startOnGx(): MainActivity {
        // Runs in this JVM; only its address is stored, which is enough for the page to load.
        gx = GxDevice.start("127.0.0.3", "HQ0000KEEP1", "c0619ab0ee13", "keepalive-test")
        app.getSharedPreferences("DeviceOwnerPrefs", Context.MODE_PRIVATE).edit().putString("cerboIP", gx!!.address).commit()
        StartApp.hostSetup(app)
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)
        started = Robolectric.buildActivity(MainActivity::class.java, launch).setup()
        assertTrue(pageLoads())
        return started!!.get()
    }

    private fun idleFor(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /** The web view shows the GX page (the view's current session loaded it), within 10 s. */
    private fun pageLoads(): Boolean {
        // 100 rounds of settle, check and a 100 ms sleep, about 10 seconds in all.
        repeat(100) {
            StartApp.settle()
            if (StartApp.texts().any { it.startsWith("[page https://127.0.0.3/gui-v2/") }) return true
            Thread.sleep(100)
        }
        return false
    }

    private fun session(a: MainActivity) = a.geckoSession

    private fun crash(a: MainActivity, killed: Boolean = false) {
        // killed=true reports the process as killed instead of crashed; the first test shows that
        // both lead to a new session.
        session(a).crashContentProcess(killed)
        StartApp.settle()
    }

    private fun errorScreen() = StartApp.texts().let {
        "An unexpected error has occurred" in it && "RELOAD" in it && "RESTART" in it
    }

    @Test
    fun crashOrKillRecreatesTheSessionAndReloadsThenTheThirdWithin30sShowsTheErrorScreen() {
        val activity = startOnGx()
        val first = session(activity)
        // Two failures are each recovered with a new session and a reload; the third, within 30 s,
        // stops retrying and shows the error screen.
        crash(activity)
        assertNotSame(first, session(activity))
        assertTrue(pageLoads())
        val second = session(activity)
        crash(activity, killed = true)
        assertNotSame(second, session(activity))
        assertTrue(pageLoads())
        assertFalse(errorScreen())
        crash(activity)
        assertTrue(errorScreen())
        // The blank check the last load armed finds the closed session white, and leaves it be.
        val closed = session(activity)
        // 3.5 s of looper time passes the blank check's delay.
        idleFor(3_500)
        assertSame(closed, session(activity))
        assertTrue(errorScreen())
    }

    @Test
    fun deviceOwnerRestartsTheAppOnTheThirdCrashButNotTwiceIn10Minutes() {
        val activity = startOnGx()
        shadowOf(app.getSystemService(DevicePolicyManager::class.java))
            .setDeviceOwner(DeviceOwnerReceiver.getComponentName(app))
        // Any System.exit now throws SecurityException, so the app's restart attempt can be
        // observed without ending the JVM.
        System.setSecurityManager(object : SecurityManager() {
            override fun checkPermission(perm: Permission) {}
            override fun checkExit(status: Int) = throw SecurityException("exit $status")
        })
        repeat(2) { crash(activity) }
        // The third crash is settled inside assertThrows, where the exit attempt surfaces as the
        // exception.
        session(activity).crashContentProcess(false)
        assertThrows(SecurityException::class.java) { StartApp.settle() }
        assertTrue(activity.isFinishing)

        // A restart stands recorded: the next spent retries show the error screen instead.
        repeat(3) { crash(activity) }
        assertTrue(activity.webViewError.value)
    }

    @Test
    fun blankFrameAfterAWakeIsRecoveredAfter3sAPageWithContentIsLeftAlone() {
        val activity = startOnGx()
        val loaded = session(activity)
        // The check after the page's first composite finds content.
        idleFor(3_500)
        // The session being the same object means nothing was reloaded.
        assertSame(loaded, session(activity))

        // An all-white 200×200 frame is what the check treats as blank.
        val blank = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.WHITE) }
        activity.geckoViewState.value!!.setCompositorFrame(blank)
        // The screen-on broadcast arms a new check for the wake.
        app.sendBroadcast(Intent(Intent.ACTION_SCREEN_ON))
        // 2.9 s leaves the session alone; 200 ms more crosses 3 s, and the session is replaced.
        idleFor(2_900)
        assertSame(loaded, session(activity))
        idleFor(200)
        assertNotSame(loaded, session(activity))
        // The frame is cleared so the new session's page can be seen to load.
        activity.geckoViewState.value!!.setCompositorFrame(null)
        assertTrue(pageLoads())
    }

    private fun report(a: MainActivity, query: String) {
        session(a).navigateFromPage("gxwatch://?$query")
        StartApp.settle()
    }

    @Test
    fun mqttSilenceFor120sWhileVisibleAndLoadedRecovers() {
        val activity = startOnGx()
        val loaded = session(activity)
        // 500 ms since the last message is under the limit; the next report gives 121000 ms, past
        // 120 s, with a socket open and the page visible.
        report(activity, "observed=1&since=500&sockets=1&visible=1")
        idleFor(6_000)
        assertSame(loaded, session(activity))
        report(activity, "observed=1&since=121000&sockets=1&visible=1")
        idleFor(6_000)
        assertNotSame(loaded, session(activity))
        assertTrue(pageLoads())
    }

    // The app's 30 s grace runs on System.currentTimeMillis, which is not the looper's clock under
    // Robolectric: the test stays well within 30 s on either clock.
    @Test
    fun mqttWatchStaysDisarmedWithin30sAfterAScreenOn() {
        val activity = startOnGx()
        val loaded = session(activity)
        report(activity, "observed=1&since=500&sockets=1&visible=1")
        // The screen-on starts the 30 s grace, so the 121 s silence reported after it is ignored
        // for the 25 s of looper time that follows.
        app.sendBroadcast(Intent(Intent.ACTION_SCREEN_ON))
        StartApp.settle()
        report(activity, "observed=1&since=121000&sockets=1&visible=1")
        idleFor(25_000)
        assertSame(loaded, session(activity))
    }

    @Test
    fun builtInExtensionsRegisterFromTheirManifestsAndGxmqttReportsOverGxwatch() {
        // Clearing the singleton makes GeckoSingleton.get build a new runtime, so the registration
        // logs come from this test.
        ReflectionHelpers.setStaticField(GeckoSingleton::class.java, "instance", null)
        val runtime = GeckoSingleton.get(app)
        val logs = ShadowLog.getLogsForTag("GeckoViewDebug").map { it.msg }
        assertTrue(logs.toString(), listOf("vrmtoken", "gxsession", "gxmqtt", "gxwasm").all { "$it extension registered" in logs })
        var failure: Throwable? = null
        // Installing the gxmqtt folder under the vrmtoken id is expected to be refused; the
        // failure callback records the rejection.
        runtime.webExtensionController.ensureBuiltIn("resource://android/assets/extensions/gxmqtt/", "vrmtoken@galtebex.com")
            .accept({ }, { failure = it })
        assertTrue(failure != null)

        val manifest = JSONObject(app.assets.open("extensions/gxmqtt/manifest.json").reader().readText())
        // The first content script named in gxmqtt's manifest must build reports carrying all four
        // fields the watch reads.
        val script = manifest.getJSONArray("content_scripts").getJSONObject(0).getJSONArray("js").getString(0)
        val text = app.assets.open("extensions/gxmqtt/$script").reader().readText()
        assertTrue(listOf("gxwatch://?observed=", "&since=", "&sockets=", "&visible=").all { it in text })
    }

    @Test
    fun gxwatchReportsReadMissingOrOddValuesAsTheCodeSays() {
        // A bare session with only the app's navigation delegate, so the reports are parsed
        // without MainActivity.
        val page = GeckoSession().apply {
            navigationDelegate = NextPlusNavigationDelegate(app)
            open(GeckoSingleton.get(app))
        }
        fun report(query: String) {
            page.navigateFromPage("gxwatch://?$query")
            shadowOf(Looper.getMainLooper()).idle()
        }
        report("observed=1&since=4200&sockets=2&visible=1")
        assertEquals(4200L, MqttWatch.sinceLastMs)
        assertEquals(2, MqttWatch.sockets)
        assertTrue(MqttWatch.pageVisible)

        // since=soon is not a number and reads -1, the missing sockets reads 0, and visible=yes
        // reads as false.
        report("observed=1&since=soon&visible=yes")
        assertEquals(-1L, MqttWatch.sinceLastMs)
        assertEquals(0, MqttWatch.sockets)
        assertFalse(MqttWatch.pageVisible)
    }
}
