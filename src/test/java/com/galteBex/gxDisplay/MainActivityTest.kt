package com.galteBex.gxDisplay

import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Looper
import android.os.Process
import androidx.test.core.app.ApplicationProvider
import java.security.Permission
import java.time.Duration
import org.junit.After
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
import org.robolectric.shadows.ShadowProcess

/** The jobs of MainActivity, started as the start command starts it (StartApp). */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1024dp-h600dp-land-mdpi")
class MainActivityTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    // Nothing listens on this loopback address.
    private val deadGx = "127.0.0.9"

    private var started: ActivityController<MainActivity>? = null

    // Ends the activity and runs what it left on the main looper: a frame left pending would
    // keep Compose from recomposing in the next test.
    @After
    fun tearDown() {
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

    private fun store(key: String, value: String) =
        app.getSharedPreferences("DeviceOwnerPrefs", Context.MODE_PRIVATE).edit().putString(key, value).commit()

    private fun shows(text: String) = text in StartApp.texts()

    private fun assertShows(text: String) = assertTrue("$text not in ${StartApp.texts()}", shows(text))

    /** Runs the main looper in step with the clock until [text] shows, for at most 10 s. */
    private fun waitFor(text: String): Boolean {
        repeat(100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            if (shows(text)) return true
            Thread.sleep(100)
        }
        return false
    }

    @Test
    fun firstStartOpensSetupWizardOnceAndAppliesWhatItStored() {
        val activity = start()
        val wizard = generateSequence { shadowOf(app).nextStartedActivity }
            .filter { it.component?.className == SetupWizard::class.java.name }.toList()
        assertEquals(1, wizard.size)
        assertFalse(shows("Switching to Local"))

        store("cerboIP", deadGx)
        shadowOf(activity).receiveResult(wizard[0], Activity.RESULT_OK, null)
        assertTrue(StartApp.sees("Switching to Local", deadGx))
    }

    @Test
    fun noTargetShowsUnableToConnectAndReloadReloads() {
        store("cerboIP", deadGx)
        start()
        assertTrue(waitFor("Unable to connect to the GX"))
        assertTrue(StartApp.click("RELOAD"))
        assertTrue(StartApp.sees("Switching to Local"))
    }

    @Test
    fun errorScreenReloadsTheSessionAndRestartsTheApp() {
        val activity = start()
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
        assertTrue(session !== activity.geckoSession)

        crashThrice()
        // restartApp ends with System.exit, which must not end this test run.
        System.setSecurityManager(object : SecurityManager() {
            override fun checkPermission(perm: Permission) {}
            override fun checkExit(status: Int) = throw SecurityException("exit $status")
        })
        assertThrows(SecurityException::class.java) { StartApp.click("RESTART") }
        assertTrue(activity.isFinishing)
        assertTrue(ShadowProcess.wasKilled(Process.myPid()))
    }
}
