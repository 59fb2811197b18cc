/*
 * Tests MainActivity started as StartApp starts it, reading and clicking the Compose screen
 * through StartApp's texts, sees and click helpers. The GX address is stored in "DeviceOwnerPrefs"
 * before start(), either as a dead loopback address or as a running GxDevice stub. Waits move the
 * paused main looper clock in 100 ms steps and sleep between them, for at most 10 s. The restart
 * test installs a security manager so System.exit throws, and tearDown removes it before ending
 * the activity.
 */
package com.galteBex.gxDisplay

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.os.PowerManager
import android.os.Process
import androidx.test.core.app.ApplicationProvider
import java.security.Permission
import java.time.Duration
import org.junit.After
import org.junit.Before
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowProcess
import stubs.gxdevice.GxDevice

/** The jobs of MainActivity, started as the start command starts it (StartApp). */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1024dp-h600dp-land-mdpi")
class MainActivityTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    // Nothing listens on this loopback address.
    private val deadGx = "127.0.0.9"

    /**
     * Kept so tearDown can end the activity; it stays null if a test never starts one.
     */
    private var started: ActivityController<MainActivity>? = null

    // As in StartApp: frames come as the clock moves, so an animation does not run it on.
    @Before
    fun setUp() = ShadowChoreographer.setPaused(true)

    // Ends the activity and runs what it left on the main looper: a frame left pending would
    // keep Compose from recomposing in the next test.
    @After
    fun tearDown() {
        // Removes any security manager a test installed, so its exit trap does not outlive that
        // test.
        System.setSecurityManager(null)
        started?.pause()?.stop()?.destroy()
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun settle() = StartApp.settle()

    private fun start(): MainActivity {
        StartApp.hostSetup(app)
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)
        started = Robolectric.buildActivity(MainActivity::class.java, launch).setup()
        return started!!.get()
    }

    /**
     * commit() writes synchronously, so the value is there when the activity or a returned result
     * reads it.
     */
    private fun store(key: String, value: String) =
        app.getSharedPreferences("DeviceOwnerPrefs", Context.MODE_PRIVATE).edit().putString(key, value).commit()

    private fun shows(text: String) = text in StartApp.texts()

    /**
     * On failure the message lists every text on screen.
     */
    private fun assertShows(text: String) = assertTrue("$text not in ${StartApp.texts()}", shows(text))

    /** Runs the main looper in step with the clock until [text] shows, for at most 10 s. */
    private fun waitFor(text: String): Boolean = waitUntil { shows(text) }

    /**
     * Each of at most 100 rounds advances the clock 100 ms and sleeps 100 ms of real time; it
     * returns false if done() never holds.
     */
    private fun waitUntil(done: () -> Boolean): Boolean {
        repeat(100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            if (done()) return true
            Thread.sleep(100)
        }
        return false
    }

    /** The page the web view shows, as StartApp prints it, or null. */
    private fun page() = StartApp.texts().firstOrNull { it.startsWith("[page ") }

    @Test
    fun firstStartOpensSetupWizardOnceAndAppliesWhatItStored() {
        val activity = start()
        // Only SetupWizard intents are kept; other started activities are ignored.
        val wizard = generateSequence { shadowOf(app).nextStartedActivity }
            .filter { it.component?.className == SetupWizard::class.java.name }.toList()
        assertEquals(1, wizard.size)
        assertFalse(shows("Switching to Local"))

        // The address is stored before the wizard's result is delivered, so handling the result
        // picks up the dead address and starts switching to it.
        store("cerboIP", deadGx)
        shadowOf(activity).receiveResult(wizard[0], Activity.RESULT_OK, null)
        assertTrue(StartApp.sees("Switching to Local", deadGx))
    }

    @Test
    fun storedGxAddressShowsSwitchingToLocalThenTheGxPage() {
        // A GX stub serving on a loopback address. The page URL must start with the stub's https
        // gui-v2 address, and the printed page must end with the stub's serial.
        val gx = GxDevice.start("127.0.0.2", "HQ0000MAIN1", "c0619ab0aa01", "main-activity-test")
        try {
            store("cerboIP", gx.address)
            val activity = start()
            assertTrue(StartApp.sees("Switching to Local", gx.address))
            // Waits until webLoaded turns true, then settles so the switching message has been
            // removed before the page is read.
            assertTrue(waitUntil { activity.webLoaded.value })
            StartApp.settle()
            assertFalse(shows("Switching to Local"))
            assertTrue(page()!!.startsWith("[page https://127.0.0.2/gui-v2/?fullscreen"))
            assertTrue(page()!!.endsWith("\"GX HQ0000MAIN1\"]"))
        } finally {
            gx.stop()
        }
    }

    @Test
    fun noTargetShowsUnableToConnectAndReloadReloads() {
        store("cerboIP", deadGx)
        start()
        // With nothing at the address, the unable-to-connect screen appears within the wait, and
        // RELOAD starts the switch again.
        assertTrue(waitFor("Unable to connect to the GX"))
        assertTrue(StartApp.click("RELOAD"))
        assertTrue(StartApp.sees("Switching to Local"))
    }

    @Test
    fun errorScreenReloadsTheSessionAndRestartsTheApp() {
        val activity = start()
        // Reports three crashes of the current session, settling after each, which brings up the
        // error screen.
        fun crashThrice() = repeat(3) {
            activity.geckoSession.contentDelegate!!.onCrash(activity.geckoSession)
            settle()
        }
        crashThrice()
        assertShows("An unexpected error has occurred")
        val session = activity.geckoSession
        assertTrue(StartApp.click("RELOAD"))
        settle()
        assertFalse(shows("An unexpected error has occurred"))
        // RELOAD must replace the GeckoSession object, not just reload the old one.
        assertTrue(session !== activity.geckoSession)

        crashThrice()
        // restartApp ends with System.exit, which must not end this test run.
        System.setSecurityManager(object : SecurityManager() {
            // Other permission checks are allowed, so only exit is refused while the restart runs.
            override fun checkPermission(perm: Permission) {}
            override fun checkExit(status: Int) = throw SecurityException("exit $status")
        })
        assertThrows(SecurityException::class.java) { StartApp.click("RESTART") }
        // Before exiting, restartApp finishes the activity and kills its own process.
        assertTrue(activity.isFinishing)
        assertTrue(ShadowProcess.wasKilled(Process.myPid()))
    }

    @Test
    fun screenOnAgainRechecksTheConnection() {
        store("cerboIP", deadGx)
        start()
        settle()
        val power = shadowOf(app.getSystemService(PowerManager::class.java))
        // The shadow's interactive flag is set to match each screen broadcast.
        power.setIsInteractive(false)
        app.sendBroadcast(Intent(Intent.ACTION_SCREEN_OFF))
        settle()
        fun probes() = ShadowLog.getLogsForTag("VRMSWITCH").count { it.msg.startsWith("local probe https://$deadGx/") }
        // Probes logged before the screen comes on again form the baseline.
        val before = probes()
        power.setIsInteractive(true)
        app.sendBroadcast(Intent(Intent.ACTION_SCREEN_ON))
        // The clock stands still from here, so no periodic check comes in between.
        for (i in 0 until 50) {
            shadowOf(Looper.getMainLooper()).idle()
            if (probes() > before) break
            Thread.sleep(100)
        }
        assertTrue(probes() > before)
    }
}
