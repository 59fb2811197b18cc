/*
 * Exercises the update path against a local feed server that serves stubs/update-feed: the feed
 * check, the APK download, the PackageInstaller session, its result, and the daily alarm. Every
 * GlobalListenerRegistry listener registered in setUp appends one string to events, so tests
 * assert on the exact sequence of announcements. setUp also clears androidx's static startup and
 * WorkManager instances and starts InitializationProvider, so WorkManager exists for the manual
 * check and for building workers. The device ABI defaults to armeabi-v7a, which the feed calls
 * armv7.
 */
package com.galteBex.gxDisplay

import android.app.AlarmManager
import android.content.Intent
import android.content.IntentSender
import android.content.pm.PackageInstaller
import android.os.Looper
import androidx.startup.AppInitializer
import androidx.startup.InitializationProvider
import androidx.work.Data
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import androidx.work.impl.WorkManagerImpl
import androidx.work.impl.utils.futures.SettableFuture
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor
import kotlinx.coroutines.Dispatchers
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
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBuild
import org.robolectric.util.ReflectionHelpers
import stubs.updatefeed.UpdateFeedServer
import java.io.File
import java.nio.file.Paths
import java.util.Calendar
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executor

@RunWith(RobolectricTestRunner::class)
class UpdateTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * A thread-safe list, since await() polls it while work may still append from other threads.
     */
    private val events = CopyOnWriteArrayList<String>()
    private val alarms by lazy { shadowOf(app.getSystemService(AlarmManager::class.java)) }
    private val prefs by lazy { app.getSharedPreferences("DeviceOwnerPrefs", 0) }
    private lateinit var feed: UpdateFeedServer
    private lateinit var apkUrl: String

    @Before
    fun setUp() {
        // The path is relative, so the test must run from the directory holding stubs/.
        feed = UpdateFeedServer.start(Paths.get("stubs/update-feed"), 0)
        apkUrl = feed.base() + "/apk/gxdisplay.apk"
        // Points the app's update hosts at this server; the unreachable-feed test overrides it,
        // and tearDown clears it.
        System.setProperty("gxdisplay.hosts", feed.hostsSetting())
        ShadowBuild.setSupportedAbis(arrayOf("armeabi-v7a"))
        // Robolectric starts no content providers: start the manifest's InitializationProvider (it starts
        // WorkManager), after forgetting the previous test's instances that androidx keeps in statics.
        ReflectionHelpers.setStaticField(AppInitializer::class.java, "sInstance", null)
        // Cleared together with AppInitializer's instance, so the provider below builds
        // WorkManager for this test's application.
        WorkManagerImpl.setDelegate(null)
        Robolectric.setupContentProvider(InitializationProvider::class.java)
        GlobalListenerRegistry.addUpdateListener { events += "update ${it.version} ${it.apkUrl}" }
        GlobalListenerRegistry.addNoUpdateListener { events += "no updates" }
        GlobalListenerRegistry.addDownloadProgressListener { events += "progress $it" }
        GlobalListenerRegistry.addDownloadListener { ok, _ -> events += "download $ok" }
        GlobalListenerRegistry.addInstallationListener { ok, _ -> events += "installed $ok" }
    }

    @After
    fun tearDown() {
        System.clearProperty("gxdisplay.hosts")
        feed.stop()
    }

    /** The worker as WorkManager builds it, to run doWork() on the test thread. */
    private fun worker(input: Data = Data.EMPTY) = UpdateWorker(app, WorkerParameters(
        UUID.randomUUID(), input, emptyList(), WorkerParameters.RuntimeExtras(), 1, 0, Executor { it.run() },
        Dispatchers.Unconfined, WorkManagerTaskExecutor { it.run() }, WorkManagerImpl.getInstance(app).configuration.workerFactory,
        { _, _, _ -> SettableFuture.create() }, { _, _, _ -> SettableFuture.create() }))

    /**
     * The defaults (armv7, minVersion v1.0, Android 28) give an entry that suits the default ABI.
     * A minVersion equal to the offered version is what the forced-update test uses.
     */
    private fun entry(version: String, arch: String = "armv7", minVersion: String = "v1.0", minAndroid: Int = 28) =
        """{"version":"$version","url":"$apkUrl","arch":"$arch","minAndroidVersion":$minAndroid,"minVersion":"$minVersion"}"""

    private fun feedOf(vararg entries: String) = """{"updates":[${entries.joinToString(",")}]}"""

    private fun await(what: String, done: () -> Boolean) {
        // Fifteen seconds of real time; on timeout the failure message lists the events seen so
        // far.
        val deadline = System.nanoTime() + 15_000_000_000
        while (!done()) {
            assertTrue("waiting for $what: $events", System.nanoTime() < deadline)
            // Idling the main looper each round lets main-thread callbacks run and post their
            // events.
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    /**
     * The ids of work enqueued under the unique name "update_worker"; comparing them shows whether
     * a check enqueued new work.
     */
    private fun uniqueWorkIds() =
        WorkManager.getInstance(app).getWorkInfosForUniqueWork("update_worker").get().map { it.id }

    @Test
    fun checkForUpdatesAnnouncesTheNewerVersionForThisArch() {
        GlobalListenerRegistry.checkForUpdatesManually(app)
        await("the update event") { events.isNotEmpty() }
        // With the default release feed, the newest armv7 entry announced is v2.0, and exactly one
        // work item was enqueued.
        assertEquals(listOf("update v2.0 $apkUrl"), events)
        assertEquals(1, uniqueWorkIds().size)
    }

    @Test
    fun installDownloadsCommitsASessionAndTheStatusRemovesTheApk() {
        // Given an apkUrl, the worker downloads and installs rather than checking the feed.
        worker(Data.Builder().putString("apkUrl", apkUrl).build()).doWork()
        val apk = File(app.cacheDir, "update.apk")
        assertEquals(File("stubs/update-feed/gxdisplay.apk").length(), apk.length())
        assertEquals("progress 0", events.first())
        // Progress starts at 0 and ends at 100, followed by a successful download.
        assertEquals(listOf("progress 100", "download true"), events.takeLast(2))
        val installer = app.packageManager.packageInstaller
        val session = installer.allSessions.single()
        assertEquals(app.packageName, session.appPackageName)
        // The host's part: PackageInstaller broadcasts its decision through the IntentSender given to commit.
        val status = ReflectionHelpers.getField<IntentSender>(
            Shadow.extract(installer.openSession(session.sessionId)), "statusReceiver")
        // Idling first proves that committing alone reports no install result.
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(events.any { it.startsWith("installed") })
        // Stands in for the system: once STATUS_SUCCESS arrives, the app reports the install and
        // deletes update.apk.
        status.sendIntent(app, 0, Intent().putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS), null, null)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("installed true", events.last())
        assertFalse(apk.exists())
    }

    @Test
    fun pendingUserActionStartsTheConfirmation() {
        val confirm = Intent("android.content.pm.action.CONFIRM_INSTALL")
        // Called directly with a pending-user-action status; the receiver starts the wrapped
        // confirm intent in a new task and announces nothing.
        InstallResultReceiver().onReceive(app, Intent()
            .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_PENDING_USER_ACTION)
            .putExtra(Intent.EXTRA_INTENT, confirm))
        val started = shadowOf(app).nextStartedActivity
        assertEquals(confirm.action, started.action)
        assertTrue(started.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
        assertTrue(events.isEmpty())
    }

    @Test
    fun nothingNewerABadEntryOrAnUnreachableFeedMeanNoUpdates() {
        // The test expects neither a beta of v2.0 nor v1.9 to count as newer than the running
        // version.
        feed.setFeed("release", feedOf(entry("v2.0beta1"), entry("v1.9")))
        worker().doWork()
        // one entry without minVersion rejects the feed, even with a good newer entry after it
        feed.setFeed("release", feedOf(entry("v2.1").replace(""","minVersion":"v1.0"""", ""), entry("v2.2")))
        worker().doWork()
        // Port 1 on localhost refuses the connection, so the check fails and reports no updates.
        System.setProperty("gxdisplay.hosts", "updates.example=http://127.0.0.1:1")
        worker().doWork()
        // Each of the three runs ends in exactly one "no updates".
        assertEquals(listOf("no updates", "no updates", "no updates"), events)
    }

    @Test
    fun betaOnReadsTheBetaFeed() {
        prefs.edit().putBoolean("betaFeed", true).commit()
        worker().doWork()
        // With betaFeed on, the worker reads the beta feed, whose newest entry here is v2.0beta2.
        assertEquals(listOf("update v2.0beta2 $apkUrl"), events)
    }

    @Test
    fun forcedUpdateAsksWithAutoUpdateOffAndInstallsWithItOn() {
        feed.setFeed("release", feedOf(entry("v2.0", minVersion = "v2.0")))
        AutoUpdate.setEnabled(app, false)
        // With auto-update off, a forced update is only announced, and no installer session is
        // opened.
        worker().doWork()
        assertEquals(listOf("update v2.0 $apkUrl"), events)
        assertTrue(app.packageManager.packageInstaller.allSessions.isEmpty())
        events.clear()
        AutoUpdate.setEnabled(app, true)
        // With auto-update on, the same forced update is downloaded and committed without an
        // announcement.
        worker().doWork()
        assertEquals("download true", events.last())
        assertFalse(events.any { it.startsWith("update") })
        assertEquals(1, app.packageManager.packageInstaller.allSessions.size)
    }

    @Test
    fun dailyAlarmIsSetAndCancelled() {
        GlobalListenerRegistry.scheduleDailyUpdateCheck(app)
        val alarm = alarms.scheduledAlarms.single()
        // The alarm is a wall-clock wake-up that may fire in idle mode.
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType())
        assertTrue(alarm.isAllowWhileIdle)
        GlobalListenerRegistry.cancelDailyUpdateCheck(app)
        assertTrue(alarms.scheduledAlarms.isEmpty())
    }

    @Test
    fun dailyAlarmFallsBetween0200And0459() {
        // Repeated 200 times because the time falls at random inside the window; each call
        // replaces the previous alarm, so single() holds. Any time from 02:00:00 to 04:59:00
        // passes, as long as it is ahead of now and within 24 hours.
        repeat(200) {
            GlobalListenerRegistry.scheduleDailyUpdateCheck(app)
            val at = Calendar.getInstance().apply { timeInMillis = alarms.scheduledAlarms.single().triggerAtMs }
            assertTrue(at.time.toString(), at.get(Calendar.HOUR_OF_DAY) in 2..4 && at.get(Calendar.SECOND) == 0)
            assertTrue(at.time.toString(), at.after(Calendar.getInstance()))
            assertTrue(at.time.toString(), at.timeInMillis - System.currentTimeMillis() <= 24 * 3600_000L)
        }
    }

    @Test
    fun alarmPingsTheShortLinkAndChecksAndSetsTheNextOnlyWithAutoUpdateOn() {
        GlobalListenerRegistry.scheduleDailyUpdateCheck(app)
        // Firing the alarm pings the release short link once, runs a check that announces v2.0,
        // and sets the next alarm in the future.
        alarms.fireAlarm(alarms.scheduledAlarms.single())
        await("the release ping and the update event") { feed.pings("release") == 1 && events.isNotEmpty() }
        assertEquals(listOf("update v2.0 $apkUrl"), events)
        assertTrue(alarms.scheduledAlarms.single().triggerAtMs > System.currentTimeMillis())
        val checks = uniqueWorkIds()
        AutoUpdate.setEnabled(app, false)
        prefs.edit().putBoolean("betaFeed", true).commit()
        // Second round, with auto-update off and beta on: the alarm pings the beta link, but
        // enqueues no new work, announces nothing and sets no next alarm.
        GlobalListenerRegistry.scheduleDailyUpdateCheck(app)
        alarms.fireAlarm(alarms.scheduledAlarms.single())
        await("the beta ping") { feed.pings("beta") == 1 }
        assertEquals(checks, uniqueWorkIds())
        assertEquals(1, events.size)
        assertTrue(alarms.scheduledAlarms.isEmpty())
    }

    @Test
    fun versionsCompareWithPreReleasesBeforeTheirRelease() {
        val worker = worker()
        worker.checkRuntimeValidations()
        // A release is greater than its own beta, a later beta beats an earlier one, and equal
        // versions are not greater.
        assertTrue(worker.compareVersionAGreaterThanVersionB("v2.0", "v2.0beta1"))
        assertTrue(worker.compareVersionAGreaterThanVersionB("v2.0beta2", "v2.0beta1"))
        assertFalse(worker.compareVersionAGreaterThanVersionB("v2.0beta1", "v2.0beta1"))
    }

    @Test
    fun archChoicePrefersX86_64ThenX86ThenArm64ThenArmv7() {
        // Worked example: x86 plus x86_64 picks v2.2, and x86 alone picks v2.1. arm64 plus armv7
        // picks v2.3, not the newer armv7 v2.4, so arch preference beats version. v2.5 needs
        // Android 99 and is skipped. mips matches nothing.
        feed.setFeed("release", feedOf(entry("v2.1", "x86"), entry("v2.2", "x86_64"),
            entry("v2.5", "arm64", minAndroid = 99), entry("v2.3", "arm64"), entry("v2.4", "armv7")))
        for ((abis, found) in listOf(arrayOf("x86", "x86_64") to "v2.2", arrayOf("x86") to "v2.1",
                arrayOf("arm64-v8a", "armeabi-v7a") to "v2.3", arrayOf("armeabi-v7a") to "v2.4", arrayOf("mips") to null)) {
            events.clear()
            ShadowBuild.setSupportedAbis(abis)
            worker().doWork()
            // Each ABI set yields exactly one event: the chosen version, or "no updates".
            assertEquals(abis.toList().toString(), if (found == null) "no updates" else "update $found $apkUrl", events.single())
        }
    }
}
