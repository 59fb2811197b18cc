package com.galteBex.gxDisplay

import android.app.Application
import android.content.Context
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import androidx.test.core.app.ApplicationProvider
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
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowChoreographer
import stubs.gxdevice.GxDevice
import stubs.vrm.VrmStub

/**
 * The quick installation switcher in MainActivity as the app starts it, with the GX
 * stand-in showing "Harbour Cottage" and the VRM stand-in's user with two installations.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1024dp-h600dp-land-mdpi")
class SwitcherTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val harbour = DiscoveredDevice(portalId = "c0ffee0a1b2c", idSite = "70101", siteName = "Harbour Cottage")
    private lateinit var vrm: VrmStub
    private lateinit var gx: GxDevice
    /**
     * Stays null until start(), so tearDown's safe calls skip the lifecycle for tests that never
     * launch the activity.
     */
    private var started: ActivityController<MainActivity>? = null

    @Before
    fun setUp() {
        // With the choreographer paused, frames come only when the looper's clock is moved, so a
        // running animation cannot advance the clock by itself.
        ShadowChoreographer.setPaused(true)
        StartApp.hostSetup(app)
        vrm = VrmStub.start(0)
        System.setProperty("gxdisplay.hosts", vrm.hosts())
        gx = GxDevice.start("127.0.0.39", "HQ2301ABCDE", harbour.portalId, "switcher-test")
        // Committed before any start(), because the activity reads cerboIP and
        // setInstallationSwipe when it starts; the swipe tests depend on the switch being on.
        app.getSharedPreferences("DeviceOwnerPrefs", Context.MODE_PRIVATE).edit()
            .putString("cerboIP", gx.address).putBoolean("setInstallationSwipe", true).commit()
        VrmStore(app).apply {
            idUser = "22001"
            saveAccessToken(vrm.issueAccessToken("sam@example.org"))
            portalId = harbour.portalId
        }
    }

    @After
    fun tearDown() {
        started?.pause()?.stop()?.destroy()
        shadowOf(Looper.getMainLooper()).idle()
        gx.stop()
        vrm.close()
        System.clearProperty("gxdisplay.hosts")
    }

    /**
     * Starts through the manifest's launcher intent, as Android would, then settles so the first
     * composition has run before any text is read.
     */
    private fun start(): MainActivity {
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)
        started = Robolectric.buildActivity(MainActivity::class.java, launch).setup()
        StartApp.settle()
        return started!!.get()
    }

    /**
     * Matches a substring of any text, unlike the exact list membership used for "Installation"
     * checks below.
     */
    private fun shows(text: String) = StartApp.texts().any { text in it }

    private fun waitUntil(done: () -> Boolean): Boolean {
        repeat(100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            if (done()) return true
            Thread.sleep(100)
        }
        return false
    }

    private fun views(v: View): List<View> =
        listOf(v) + if (v is ViewGroup) (0 until v.childCount).flatMap { views(v.getChildAt(it)) } else emptyList()

    private fun nodes(n: SemanticsNode): List<SemanticsNode> = listOf(n) + n.children.flatMap { nodes(it) }

    /**
     * Fails with NoSuchElementException when the activity has no Compose root yet.
     */
    private fun root() = views(started!!.get().window.decorView).filterIsInstance<ViewRootForTest>().first()

    /** A finger's path over the screen: down at the first point, moves, up at the last. */
    private fun touch(vararg points: Pair<Float, Float>) {
        val view = root().view
        val down = SystemClock.uptimeMillis()
        // All events share one down time and are spaced 16 ms apart. With one point only
        // ACTION_DOWN is sent, because index 0 is matched before lastIndex. With two points, as in
        // the tap below, it is a down then an up.
        points.forEachIndexed { i, (x, y) ->
            val action = when (i) { 0 -> MotionEvent.ACTION_DOWN; points.lastIndex -> MotionEvent.ACTION_UP; else -> MotionEvent.ACTION_MOVE }
            view.dispatchTouchEvent(MotionEvent.obtain(down, down + i * 16L, action, x, y, 0))
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16))
        }
        StartApp.settle()
    }

    /** Swipes in from the right edge, half way down. */
    private fun swipeFromRightEdge() {
        val w = root().view.width.toFloat()
        val y = root().view.height / 2f
        // Eleven points 20 px apart going left from 4 px inside the right edge. For example, a
        // width of 1024 gives x = 1020, 1000, …, 820.
        touch(*Array(11) { (w - 4 - it * 20f) to y })
    }

    /** Opens the panel by the swipe and waits for the VRM stand-in's two installations. */
    private fun openPanel() {
        swipeFromRightEdge()
        // The failure message carries the texts on screen, to show what the panel held instead.
        assertTrue(StartApp.texts().toString(), waitUntil { shows("Harbour Cottage") && shows("Boat Shed") })
    }

    private fun allNodes() = nodes(root().semanticsOwner.unmergedRootSemanticsNode)

    /** The star of the row titled [title]: the clickable inside the row's own clickable. */
    private fun clickStar(title: String) {
        // allNodes lists parents before children, so the last clickable whose subtree holds the
        // title is the innermost such clickable, the row itself rather than an outer container.
        val row = allNodes().last { n ->
            SemanticsActions.OnClick in n.config &&
                nodes(n).any { title in it.config.getOrNull(SemanticsProperties.Text).orEmpty().map { t -> t.text } }
        }
        // drop(1) skips the row node, so the first clickable left in its subtree is taken as the
        // star.
        nodes(row).drop(1).first { SemanticsActions.OnClick in it.config }.config[SemanticsActions.OnClick].action!!()
        StartApp.settle()
    }

    private fun search(query: String) {
        // Takes the first node that accepts SetText as the search box. SetText replaces the whole
        // field, so each search() stands alone rather than appending to the last query.
        val field = allNodes().first { SemanticsActions.SetText in it.config }
        field.config[SemanticsActions.SetText].action!!(AnnotatedString(query))
        StartApp.settle()
    }

    @Test
    fun swipeFromTheRightEdgeOpensThePanelOnlyWithTheSwitchOnAndATapOutsideClosesIt() {
        // Stored before the activity starts, so the panel opens with a FAVOURITES section.
        InstallationPreferences(app).toggleFavourite(harbour)
        val activity = start()
        openPanel()
        assertTrue(shows("FAVOURITES"))
        assertTrue(shows("ALL INSTALLATIONS"))
        val texts = StartApp.texts()
        // The element right after a row's title in the screen texts is its subtitle.
        assertEquals("showing now  ·  VRM", texts[texts.indexOf("Harbour Cottage") + 1])
        // A down and an up at the same point, on the left of the screen and away from the panel.
        touch(100f to 300f, 100f to 300f)
        assertFalse("Installation" in StartApp.texts())

        activity.setInstallationSwipe(false)
        StartApp.settle()
        swipeFromRightEdge()
        assertFalse("Installation" in StartApp.texts())
    }

    @Test
    fun searchFiltersByNameOrIdentityIgnoringCase() {
        start()
        openPanel()
        // Upper-case queries check case: "BOAT" matches the name Boat Shed, and "C0FFEE0A" matches
        // Harbour's portal id c0ffee0a1b2c rather than its name.
        search("BOAT")
        assertTrue(shows("Boat Shed"))
        assertFalse(shows("Harbour Cottage"))
        search("C0FFEE0A")
        assertTrue(shows("Harbour Cottage"))
        assertFalse(shows("Boat Shed"))
        search("no such place")
        assertTrue(shows("Nothing found."))
    }

    @Test
    fun theStarMovesARowToFavouritesKeepsItAfterARestartAndAgainRemovesIt() {
        start()
        openPanel()
        assertFalse(shows("FAVOURITES"))
        clickStar("Boat Shed")
        val texts = StartApp.texts()
        // indexOf gives -1 for a missing text, so the range check demands that FAVOURITES is
        // present and comes before the first Boat Shed.
        assertTrue(texts.indexOf("FAVOURITES") in 0 until texts.indexOf("Boat Shed"))
        assertTrue(texts.indexOf("Boat Shed") < texts.indexOf("ALL INSTALLATIONS"))
        assertEquals(setOf("portal:c0ffee0d3e4f"), InstallationPreferences(app).favourites())
        clickStar("Boat Shed")
        assertFalse(shows("FAVOURITES"))
        assertEquals(emptySet<String>(), InstallationPreferences(app).favourites())
    }

    @Test
    fun tappingARowAdoptsItOnVrmLoadsItRecordsItAsRecentAndCloses() {
        start()
        openPanel()
        assertTrue(StartApp.click("Boat Shed"))
        // Polled, because adopting the site goes over the network before the web view shows the
        // site's remote-console address.
        assertTrue(waitUntil { shows("/installation/70102/remote-console") })
        assertEquals("70102", VrmStore(app).idSite)
        assertEquals(listOf("portal:c0ffee0d3e4f"), InstallationPreferences(app).recents())
        assertFalse("Installation" in StartApp.texts())
    }

    @Test
    fun preferencesKeyFavouritesAndRecents() {
        val prefs = InstallationPreferences(app)
        // Key precedence shown by these three: a portal id (lower-cased) wins, then the IP, then
        // the serial alone.
        assertEquals("portal:c0ffee0a1b2c", InstallationPreferences.keyOf(DiscoveredDevice("10.0.0.5", "HQ1", "C0FFEE0A1B2C")))
        assertEquals("ip:10.0.0.5", InstallationPreferences.keyOf(DiscoveredDevice("10.0.0.5", "HQ1")))
        assertEquals("serial:HQ1", InstallationPreferences.keyOf(DiscoveredDevice(serial = "HQ1")))
        prefs.toggleFavourite(harbour)
        // Favourites compare by key only, so the portal id's case and the site name do not matter.
        assertTrue(prefs.isFavourite(harbour.copy(portalId = "C0FFEE0A1B2C", siteName = "")))
        prefs.toggleFavourite(harbour)
        assertFalse(prefs.isFavourite(harbour))

        val units = (1..9).map { DiscoveredDevice(serial = "HQ$it") }
        units.forEach(prefs::remember)
        prefs.remember(units[4])
        // Worked example: remembering HQ1…HQ9 gives 9,8,…,1 with the newest first. Remembering HQ5
        // again moves it to the front without a duplicate. The list keeps eight, so HQ1 falls off.
        assertEquals(listOf(5, 9, 8, 7, 6, 4, 3, 2).map { "serial:HQ$it" }, prefs.recents())
        // Stored recents that are not valid JSON read as an empty list rather than throwing.
        app.getSharedPreferences("DeviceOwnerPrefs", Context.MODE_PRIVATE).edit().putString("installationRecents", "{").commit()
        assertEquals(emptyList<String>(), prefs.recents())
    }
}
