/*
 * Drives MainActivity end to end under Robolectric. Each test launches it with the package's
 * launcher intent after StartApp.hostSetup, reaches the drawer by holding the bottom-left corner,
 * and acts on Compose semantics nodes in MdnsExplorer, SetupWizard or the update dialog. Android
 * does not start child activities here: a test reads the intent MainActivity asked for, builds
 * that activity itself and hands its result back through receiveResult. GX devices run as separate
 * JVM processes in the gxlan network namespace. VRM and the update feed run as local servers whose
 * hosts reach the app through the gxdisplay.hosts system property. Every activity, process and
 * server a test starts is recorded and torn down in tearDown.
 */
package com.galteBex.gxDisplay

import android.Manifest
import android.app.Activity
import android.app.Application
import android.app.admin.DevicePolicyManager
import android.content.Context
import android.content.Intent
import android.content.IntentSender
import android.content.pm.PackageInstaller
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import androidx.startup.AppInitializer
import androidx.startup.InitializationProvider
import androidx.test.core.app.ApplicationProvider
import androidx.work.impl.WorkManagerImpl
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.nio.file.Paths
import java.util.concurrent.CountDownLatch
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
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
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers
import stubs.gxdevice.GxDevice
import stubs.updatefeed.UpdateFeedServer
import stubs.vrm.VrmStub

/**
 * The jobs of discovery (7), VRM (8), the wizard (10) and self-update (11) that run through
 * MainActivity, started as the start command starts it, against the stand-ins.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1024dp-h600dp-land-mdpi")
class JoinsTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    /**
     * A getter, so every read goes to the current test application's SharedPreferences rather than
     * a handle captured once.
     */
    private val prefs get() = app.getSharedPreferences("DeviceOwnerPrefs", Context.MODE_PRIVATE)
    /**
     * Each activity built through build() is recorded here so that tearDown can take it to
     * destroyed, newest first.
     */
    private val activities = mutableListOf<ActivityController<out Activity>>()
    /**
     * Closers for GX processes and servers started by the helpers; they run only after the
     * activities are destroyed.
     */
    private val cleanups = mutableListOf<() -> Unit>()

    /**
     * While paused, the Choreographer runs frame callbacks only as the looper clock advances, not
     * as soon as they are posted.
     */
    @Before
    fun setUp() = ShadowChoreographer.setPaused(true)

    @After
    fun tearDown() {
        // Reversed, so activities started from MainActivity are destroyed before it; the idle then
        // runs whatever their destroy posted before the servers go away.
        activities.reversed().forEach { it.pause().stop().destroy() }
        shadowOf(Looper.getMainLooper()).idle()
        cleanups.forEach { it() }
        // Cleared so that a later test's hostSetup does not read this test's server hosts.
        System.clearProperty("gxdisplay.hosts")
    }

    /**
     * The controller is recorded before setup() takes the activity through create, start, resume
     * and visible, so tearDown destroys it even if setup throws.
     */
    private fun <T : Activity> build(type: Class<T>, intent: Intent?): T =
        Robolectric.buildActivity(type, intent).also { activities += it }.setup().get()

    private fun start(): MainActivity {
        // hostSetup runs before the activity exists, so it reads any hosts property the test set
        // just before.
        StartApp.hostSetup(app)
        return build(MainActivity::class.java, app.packageManager.getLaunchIntentForPackage(app.packageName))
    }

    /** On screen, or further down a scrolling list (the drawer's lower rows). */
    private fun shows(text: String) = (StartApp.texts() + nodes().flatMap(::textsOf)).any { text in it }

    /**
     * Reads only the node's own unmerged Text property, so a row matches by the text it carries
     * itself; a node without text gives an empty list.
     */
    private fun textsOf(n: SemanticsNode) = n.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text }

    /**
     * StartApp.texts() reports the loaded page as an entry beginning "[page " followed by its URL;
     * when no page is loaded, the empty result matches no URL prefix.
     */
    private fun page() = StartApp.texts().firstOrNull { it.startsWith("[page ") }.orEmpty()

    /** Runs the main looper in step with the clock until [done], for at most [seconds]. */
    private fun waitUntil(seconds: Int = 20, done: () -> Boolean): Boolean {
        // Ten polls a second: with the default 20 seconds that is 200 rounds of settle, check and
        // sleep. The real sleep gives servers and GX processes on their own threads time to
        // answer.
        repeat(seconds * 10) {
            StartApp.settle()
            if (done()) return true
            Thread.sleep(100)
        }
        return false
    }

    private fun await(what: String, seconds: Int = 20, done: () -> Boolean) =
        assertTrue("timed out waiting for $what: ${StartApp.texts()}", waitUntil(seconds, done))

    /** Holds the bottom-left corner until [done] (the PIN check or the open drawer). */
    private fun holdCorner(activity: Activity, done: () -> Boolean) {
        // The touch point lies 10 px in from the left and bottom edges of the decor view; for a
        // root 600 px tall that is (10, 590).
        val root = activity.window.decorView
        fun touch(action: Int) = root.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(),
            SystemClock.uptimeMillis(), action, 10f, root.height - 10f, 0))
        StartApp.settle()
        // The press stays down while await polls, so the hold lasts as long as the app needs to
        // react, up to 15 seconds.
        touch(MotionEvent.ACTION_DOWN)
        await("the corner hold", 15, done)
        touch(MotionEvent.ACTION_UP)
        StartApp.settle()
    }

    /**
     * The drawer counts as open once its Installation row is among the shown texts.
     */
    private fun openDrawer(activity: Activity) = holdCorner(activity) { "Installation" in StartApp.texts() }

    @OptIn(ExperimentalComposeUiApi::class)
    private fun nodes(windows: List<View> = StartApp.windows()): List<SemanticsNode> {
        // Walks every view under each window root, because only Compose roots (ViewRootForTest)
        // carry semantics.
        fun views(v: View): List<View> = listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())
        fun all(n: SemanticsNode): List<SemanticsNode> = listOf(n) + n.children.flatMap { all(it) }
        // Each root is measured and laid out first, so its semantics tree matches the latest state
        // before it is flattened.
        return windows.flatMap { views(it) }.filterIsInstance<ViewRootForTest>().flatMap { it.measureAndLayoutForTest(); all(it.semanticsOwner.unmergedRootSemanticsNode) }
    }

    /** Types [value] into the field labelled [label]. */
    private fun type(label: String, value: String) {
        // Takes the last node whose own text holds the label, then climbs to the nearest ancestor
        // that accepts SetText, the field that owns that label.
        var n: SemanticsNode? = nodes().last { label in textsOf(it) }
        while (n != null && SemanticsActions.SetText !in n.config) n = n.parent
        // Throws a NullPointerException when no ancestor accepts text.
        n!!.config[SemanticsActions.SetText].action!!(AnnotatedString(value))
        StartApp.settle()
    }

    /** Clicks the innermost clickable that shows [label], also below the fold. */
    private fun click(label: String, `in`: Activity? = null) {
        fun all(n: SemanticsNode): List<SemanticsNode> = listOf(n) + n.children.flatMap { all(it) }
        // Parents come before their children in this list, so the last clickable node whose
        // subtree holds the label is the innermost one, for example a button inside a clickable
        // card. Passing [in] limits the search to that activity's window.
        val target = nodes(`in`?.let { listOf(it.window.decorView) } ?: StartApp.windows()).filter { SemanticsActions.OnClick in it.config }.lastOrNull { n -> all(n).any { label in textsOf(it) } }
        assertTrue("$label not in ${StartApp.texts()}", target != null)
        target!!.config[SemanticsActions.OnClick].action!!()
        StartApp.settle()
    }

    /** The activity [from] asked Android to start last; it must be of [type]. */
    private fun started(from: Activity, type: Class<*>): Intent =
        generateSequence { shadowOf(from).nextStartedActivity }.last { it.component?.className == type.name }

    // --- the GX stand-in on the test network (tools/testnet.sh), HTTPS and its announcements

    private fun run(vararg command: String) =
        ProcessBuilder(*command).redirectErrorStream(true).start().let { it.inputStream.bufferedReader().readText().also { _ -> it.waitFor() } }

    /** Starts the GX stand-in (stubs/gx-device) in the test network at [ip]; it announces itself there. */
    private fun startGx(ip: String, serial: String = SERIAL, portalId: String = PORTAL_ID, name: String = NAME): Process {
        // The namespace is brought up only when ip netns list does not name gxlan, so later tests
        // reuse it.
        if ("gxlan" !in run("ip", "netns", "list")) run("bash", "tools/testnet.sh", "up")
        // replace rather than add, so an address left on gxdev from an earlier test does not make
        // the command fail.
        run("ip", "netns", "exec", "gxlan", "ip", "addr", "replace", "$ip/24", "dev", "gxdev")
        // The GX runs in a separate JVM with this test's class path and a 64 MB heap, inside the
        // namespace, so its announcements go out on that network.
        val process = ProcessBuilder("ip", "netns", "exec", "gxlan", System.getProperty("java.home") + "/bin/java", "-Xmx64m",
            "-cp", System.getProperty("java.class.path"), "stubs.gxdevice.GxDevice", ip, serial, portalId, name)
            .redirectErrorStream(true).start()
        // Registered before the start check, so a process that never reports ready is still
        // destroyed.
        cleanups += { process.destroy(); process.waitFor() }
        // Reads output until a line starts with the ready banner. If the process ends first, the
        // sequence runs out and check fails.
        check(process.inputStream.bufferedReader().lineSequence().any { it.startsWith("GX stand-in") }) { "no GX stand-in at $ip" }
        return process
    }

    /**
     * commit writes synchronously, so the address and serial are stored before MainActivity
     * starts; the portal id is left unset.
     */
    private fun storeGx(ip: String) = prefs.edit().putString("cerboIP", ip).putString("cerboSERIAL", SERIAL).commit()

    private fun vrmSignedIn(): VrmStub {
        // Port 0 lets the system pick a free port. The hosts property then points the app's VRM
        // names at it, and hostSetup is run again so the app reads it.
        val vrm = VrmStub.start(0)
        cleanups += { vrm.close() }
        System.setProperty("gxdisplay.hosts", vrm.hosts())
        StartApp.hostSetup(app)
        // A token issued by this server, plus user id and account name, so the app starts already
        // signed in.
        VrmStore(app).apply {
            saveAccessToken(vrm.issueAccessToken("sam@example.org"))
            idUser = "22001"
            accountName = "sam@example.org"
        }
        return vrm
    }

    // --- the explorer, the moved GX, the paired GX's details

    @Test
    fun explorerChoiceIsStoredAndThatGxLoads() {
        startGx("10.77.0.2")
        storeGx("127.0.0.9")
        val main = start()
        openDrawer(main)
        click("Installation")
        // Android does not show MdnsExplorer here; the test takes the intent MainActivity sent and
        // builds the explorer from it.
        val request = started(main, MdnsExplorer::class.java)
        val explorer = build(MdnsExplorer::class.java, request)
        await("the stand-in's row") { nodes(listOf(explorer.window.decorView)).any { NAME in textsOf(it) } }
        click(NAME, explorer)
        await("the explorer's result") { explorer.isFinishing }
        // The explorer's result intent is delivered to MainActivity by hand, as the system would.
        shadowOf(main).receiveResult(request, Activity.RESULT_OK, shadowOf(explorer).resultIntent)
        assertEquals(listOf("10.77.0.2", SERIAL, PORTAL_ID), listOf("cerboIP", "cerboSERIAL", "cerboPORTALID").map { prefs.getString(it, null) })
        await("the GX page") { page().startsWith("[page https://10.77.0.2/gui-v2/?fullscreen") }
    }

    @Test
    fun explorerListsTheAccountsInstallationsAndAVrmOnlyRowIsAdoptedThenShown() {
        // No GX process is started; the explorer's rows can come only from the VRM server's
        // installation list.
        vrmSignedIn()
        val main = start()
        openDrawer(main)
        click("Installation")
        val request = started(main, MdnsExplorer::class.java)
        val explorer = build(MdnsExplorer::class.java, request)
        await("the account's installations") { nodes(listOf(explorer.window.decorView)).flatMap(::textsOf).containsAll(listOf("Harbour Cottage", "Boat Shed")) }
        click("Boat Shed", explorer)
        await("the explorer's result", 30) { explorer.isFinishing }
        // The site id for Boat Shed is already stored in VrmStore by the time the explorer has
        // finished.
        assertEquals("70102", VrmStore(app).idSite)
        shadowOf(main).receiveResult(request, Activity.RESULT_OK, shadowOf(explorer).resultIntent)
        // With that site adopted, MainActivity loads its VRM remote console.
        await("the VRM console") { "/installation/70102/remote-console" in page() }
    }

    @Test
    fun typedAddressOfAnotherGxStaysStoredAndLoaded() {
        // Two GX processes: B at .4 is the stored one with all three values, A at .3 is the one
        // whose address will be typed in.
        startGx("10.77.0.4", "HQ2207B0000", "b0b0b0b0b0b0", "GX B")
        startGx("10.77.0.3")
        prefs.edit().putString("cerboIP", "10.77.0.4").putString("cerboSERIAL", "HQ2207B0000").putString("cerboPORTALID", "b0b0b0b0b0b0").commit()
        val main = start()
        await("B's page") { page().startsWith("[page https://10.77.0.4/") }
        openDrawer(main)
        click("Installation")
        val request = started(main, MdnsExplorer::class.java)
        val explorer = build(MdnsExplorer::class.java, request)
        await("the end of the explorer's search", 30) { nodes(listOf(explorer.window.decorView)).any { "ADD MANUALLY" in textsOf(it) } }
        click("ADD MANUALLY", explorer)
        // The typed address goes into the manual entry, whose button is then searched across all
        // windows.
        type("Address", "10.77.0.3")
        click("ADD GX DEVICE")
        shadowOf(main).receiveResult(request, Activity.RESULT_OK, shadowOf(explorer).resultIntent)
        // The GX at the typed address is learnt afresh: its portal id over HTTP, then its serial over SSDP.
        await("A's serial", 45) { prefs.getString("cerboSERIAL", null) == SERIAL }
        // Checked after the serial has arrived, the last value learnt, so the address and portal
        // id are already stored.
        assertEquals(listOf("10.77.0.3", PORTAL_ID), listOf("cerboIP", "cerboPORTALID").map { prefs.getString(it, null) })
        await("A's page") { page().startsWith("[page https://10.77.0.3/") }
    }

    @Test
    fun movedGxIsFollowedToItsNewAddress() {
        val gx = startGx("10.77.0.2")
        // The GX and the stored address agree, so the first load needs no discovery.
        storeGx("10.77.0.2")
        start()
        await("the GX page") { page().startsWith("[page https://10.77.0.2/") }
        // The old process is gone before the new one starts at .3 with the same serial, so the app
        // has to find it again by that serial.
        gx.destroy()
        gx.waitFor()
        startGx("10.77.0.3")
        // Up to 60 seconds for the app to notice the silence, find the GX again and reload.
        await("the page at the new address", 60) { page().startsWith("[page https://10.77.0.3/gui-v2/") }
        assertEquals("10.77.0.3", prefs.getString("cerboIP", null))
    }

    @Test
    fun pairedGxNameAndFirmwareAreLearntOverSsdpAndShownInTheDrawer() {
        startGx("10.77.0.2")
        // storeGx sets only the address and serial; the name, firmware and portal id must come
        // from the GX itself.
        storeGx("10.77.0.2")
        val main = start()
        await("the SSDP details") { VrmStore(app).venusVersion.isNotEmpty() }
        openDrawer(main)
        click("Paired GX")
        // shows also reads unmerged semantics, so rows lower in the drawer count as shown.
        assertTrue(StartApp.texts().toString(), shows(NAME) && shows("v3.60~1") && shows(PORTAL_ID))
    }

    // --- the wizard's ACCEPT and PIN, back in MainActivity

    /** First start: the wizard MainActivity opens; [inWizard] acts in it, then ACCEPT returns. */
    private fun throughWizard(inWizard: (SetupWizard) -> Unit): MainActivity {
        // Granted before MainActivity starts, so the location permission is already held during
        // the wizard.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val main = start()
        // On a first start MainActivity asks for SetupWizard; the test builds the wizard from that
        // intent.
        val intent = started(main, SetupWizard::class.java)
        val wizard = build(SetupWizard::class.java, intent)
        StartApp.settle()
        inWizard(wizard)
        // Scrolls the first scrollable list to index 5, so that ACCEPT is in the semantics tree
        // for the click.
        nodes().first { SemanticsActions.ScrollToIndex in it.config }.config[SemanticsActions.ScrollToIndex].action!!(5)
        click("ACCEPT")
        assertTrue(wizard.isFinishing)
        // ACCEPT must have finished the wizard; its result code and intent are then delivered to
        // MainActivity as Android would.
        shadowOf(main).receiveResult(intent, shadowOf(wizard).resultCode, shadowOf(wizard).resultIntent)
        return main
    }

    @Test
    fun pinSetInTheWizardIsWhatTheDrawerAsksFor() {
        val main = throughWizard {
            click("Set PIN")
            type("PIN", "2468")
            click("SET PIN")
        }
        // With a PIN set, the corner hold leads to a PIN check instead of straight to the drawer.
        holdCorner(main) { shows("Verify PIN") }
        type("PIN", "2468")
        click("VERIFY")
        // The drawer opens only once the same PIN, 2468, is verified.
        await("the drawer") { shows("Paired GX") }
    }

    // --- update events reach MainActivity's UI

    private fun updateFeed(deviceOwner: Boolean): UpdateFeedServer {
        // Serves the files under stubs/update-feed on a free port; the hosts setting sends the
        // app's update requests there.
        val feed = UpdateFeedServer.start(Paths.get("stubs/update-feed"), 0)
        cleanups += { feed.stop() }
        System.setProperty("gxdisplay.hosts", feed.hostsSetting())
        ShadowBuild.setSupportedAbis(arrayOf("armeabi-v7a"))
        // As UpdateTest: the manifest's InitializationProvider starts WorkManager, for this test's
        // application (androidx keeps the previous one in statics).
        ReflectionHelpers.setStaticField(AppInitializer::class.java, "sInstance", null)
        ReflectionHelpers.setStaticField(WorkManagerImpl::class.java, "sDefaultInstance", null)
        WorkManagerImpl.setDelegate(null)
        // The registry outlives a test's application in this JVM: drop earlier tests' activities.
        listOf("updateListeners", "installationListeners", "downloadListeners", "noUpdateListeners", "progressListeners")
            .forEach { ReflectionHelpers.getField<MutableList<*>>(GlobalListenerRegistry, it).clear() }
        // Runs the manifest's startup initializers now, after the static resets, against this
        // test's application.
        Robolectric.setupContentProvider(InitializationProvider::class.java)
        // Only when deviceOwner is true does DevicePolicyManager report DeviceOwnerReceiver as the
        // owner.
        if (deviceOwner) shadowOf(app.getSystemService(DevicePolicyManager::class.java))
            .setDeviceOwner(DeviceOwnerReceiver.getComponentName(app))
        // An address is stored with no GX process behind it.
        storeGx("127.0.0.9")
        return feed
    }

    private fun checkForUpdates(main: MainActivity) {
        openDrawer(main)
        click("Check for updates")
    }

    /**
     * Null once the latest dialog is dismissed, as well as when none was ever shown.
     */
    private fun updateDialog() = ShadowAlertDialog.getLatestAlertDialog()?.takeIf { it.isShowing }

    @Test
    fun notDeviceOwnerDownloadOpensTheApkAddress() {
        val feed = updateFeed(deviceOwner = false)
        val main = start()
        checkForUpdates(main)
        await("the update dialog") { updateDialog() != null }
        updateDialog()!!.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick()
        StartApp.settle()
        // Drains the application's queue of started activities and keeps the last one.
        val view = generateSequence { shadowOf(app).nextStartedActivity }.last()
        // Without device ownership, the download becomes a VIEW intent for the feed's base URL
        // plus /apk/gxdisplay.apk.
        assertEquals(Intent.ACTION_VIEW to feed.base() + "/apk/gxdisplay.apk", view.action to view.dataString)
    }

    @Test
    fun nothingNewerToastsNoUpdatesAvailable() {
        // An empty updates list on the release channel leaves nothing newer to offer.
        updateFeed(deviceOwner = false).setFeed("release", """{"updates":[]}""")
        checkForUpdates(start())
        await("the toast") { ShadowToast.getTextOfLatestToast() == "No updates available." }
    }

    /**
     * The values the default GX process announces and storeGx stores; tests compare what the app
     * saved against them.
     */
    companion object {
        const val SERIAL = "HQ2207J01N5"
        const val PORTAL_ID = "d15c0ffee0a7"
        const val NAME = "Joins GX"
    }
}
