package com.galteBex.gxDisplay

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

/** Discovery: mDNS, SSDP and the explorer, against the GX stand-in on the test network (tools/testnet.sh). */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h800dp-land")
class DiscoveryTest {
    private val app = RuntimeEnvironment.getApplication()
    private val standIns = mutableListOf<Process>()
    private val models = mutableListOf<ViewModelStore>()
    private val explorers = mutableListOf<ActivityController<MdnsExplorer>>()

    @After
    fun stopAll() {
        // a search left running would resume into the next test's main looper
        explorers.forEach { it.pause().stop().destroy() }
        idle()
        standIns.forEach(::stop)
        models.forEach { it.clear() }
    }

    @Test
    fun explorerShowsTheStandInAsOneRowMarkedPaired() {
        startGx("10.77.0.2")
        VrmStore(app).portalId = PORTAL_ID
        val explorer = explorer()
        await("the mDNS sighting") { explorer.mDnsAsyncModel.devices.value?.find { it.serial == SERIAL } }
        val rows = await("one row from mDNS and SSDP") {
            texts(explorer.window.decorView).takeIf { NAME in it }?.filter { PORTAL_ID in it }?.takeIf { it.size == 1 }
        }
        assertEquals("10.77.0.2  ·  $SERIAL  ·  $PORTAL_ID", rows.single())
        assertTrue("paired" in texts(explorer.window.decorView))
    }

    @Test
    fun tappingARowReturnsItsSerialAddressAndPortalId() {
        startGx("10.77.0.2")
        val explorer = explorer()
        await("the stand-in's row") { NAME.takeIf { it in texts(explorer.window.decorView) } }
        click(explorer.window.decorView, NAME)
        await("the result") { explorer.takeIf { it.isFinishing } }
        assertEquals(Activity.RESULT_OK, shadowOf(explorer).resultCode)
        assertEquals(listOf(SERIAL, "10.77.0.2", PORTAL_ID), result(explorer))
        assertEquals(PORTAL_ID, VrmStore(app).portalId)
    }

    @Test
    fun typedAddressIsReturnedAndBlankOneCannotBeAdded() {
        val explorer = explorer()
        awaitSearchEnd(explorer)
        click(explorer.window.decorView, "ADD MANUALLY")
        val dialog = ShadowDialog.getLatestDialog().window!!.decorView
        assertTrue(SemanticsProperties.Disabled in clickable(dialog, "ADD GX DEVICE").config)
        nodes(dialog).first { SemanticsActions.SetText in it.config }
            .config[SemanticsActions.SetText].action!!(AnnotatedString("10.77.0.9"))
        idle()
        click(dialog, "ADD GX DEVICE")
        assertTrue(explorer.isFinishing)
        assertEquals(listOf("", "10.77.0.9", ""), result(explorer))
    }

    @Test
    fun searchingThenNothingFoundThenSearchingAgainAfterVrmSignIn() {
        val explorer = explorer()
        assertTrue("Searching..." in texts(explorer.window.decorView))
        awaitSearchEnd(explorer)
        click(explorer.window.decorView, "Sign in to VRM")
        val started = shadowOf(explorer).nextStartedActivityForResult
        assertEquals(VrmSetupActivity::class.java.name, started.intent.component?.className)
        shadowOf(explorer).receiveResult(started.intent, Activity.RESULT_CANCELED, null)
        idle()
        assertTrue("Searching..." in texts(explorer.window.decorView))
        awaitSearchEnd(explorer)
    }

    @Test
    fun mergeDevicesJoinsByPortalIdOrAddressNetworkFirst() {
        val mdns = listOf(VictronDevice("HQ1", "/", "10.77.0.2"), VictronDevice("", "/", "10.77.0.5"), VictronDevice("HQ3", "/", "10.77.0.6"))
        val ssdp = listOf(SsdpDevice("aaaaaaaaaaaa", "10.77.0.5", "", serial = "HQ2", friendlyName = "Boat"))
        val vrm = listOf(VrmInstallation("7", "Home", "BBBBBBBBBBBB"), VrmInstallation("8", "Shed", ""))
        val rows = mergeDevices(mdns, ssdp, vrm) { if (it == "HQ1") "bbbbbbbbbbbb" else "" }
        assertEquals(listOf(
            DiscoveredDevice("10.77.0.2", "HQ1", "BBBBBBBBBBBB", "", "7", "Home"),
            DiscoveredDevice("10.77.0.6", "HQ3", ""),
            DiscoveredDevice("10.77.0.5", "HQ2", "aaaaaaaaaaaa", "Boat"),
            DiscoveredDevice("", "", "", "", "8", "Shed"),
        ), rows)
    }

    @Test
    fun movedGxIsFollowedOverMdnsAndFoundOverSsdpByPortalId() {
        val gx = startGx("10.77.0.2")
        val mdns = mdns()
        mdns.setSerialFilter(SERIAL, "10.77.0.2")
        mdns.discoverVictronDevices()
        val seen = await("the mDNS sighting") { mdns.devices.value?.find { it.serial == SERIAL } }
        assertEquals("10.77.0.2", seen.ipAddress)
        assertTrue(seen.resolvedAtMs > 0)

        stop(gx)
        startGx("10.77.0.3")
        await("ipChangedEvent") { mdns.ipChangedEvent.value?.takeIf { it == SERIAL to "10.77.0.3" } }
        assertEquals("10.77.0.3", runBlocking { SsdpDiscovery.findByPortalId(PORTAL_ID.uppercase()) }?.ipAddress)
    }

    @Test
    fun pairedDeviceDetailsAreLearntOverSsdp() {
        startGx("10.77.0.2")
        val found = runBlocking { SsdpDiscovery.discover() }.single { it.portalId == PORTAL_ID }
        val store = VrmStore(app)
        store.rememberSsdp(found)
        assertEquals(listOf(PORTAL_ID, SERIAL, NAME, FIRMWARE),
            listOf(store.portalId, store.machineSerial(), store.deviceName, store.venusVersion))
        assertTrue(store.mqttOnLan && store.mqttWssOnLan && store.mqttTokenPairing)
    }

    @Test
    fun untrackableSerialIsKeptByAddressUntilARealSerialAnnouncesThere() {
        val gx = startGx("10.77.0.4", serial = " Unknown ")
        val mdns = mdns()
        mdns.discoverVictronDevices()
        await("the IP-only sighting") { mdns.devices.value?.find { it.ipAddress == "10.77.0.4" } }
        mdns.setSerialFilter(" Unknown ", "10.77.0.4")
        assertEquals(listOf(""), mdns.devices.value!!.filter { it.ipAddress == "10.77.0.4" }.map { it.serial })
        assertNull(mdns.ipChangedEvent.value)

        stop(gx)
        startGx("10.77.0.4")
        await("the real serial") { mdns.devices.value?.find { it.serial == SERIAL } }
        assertEquals(listOf(SERIAL), mdns.devices.value!!.filter { it.ipAddress == "10.77.0.4" }.map { it.serial })
    }

    @Test
    fun ssdpReplyGivesThePortalIdAfterTheGaltebexType() {
        val reply = "HTTP/1.1 200 OK\r\nLOCATION: http://10.77.0.2:8080/d.xml\r\n" +
            "USN: uuid:com.galtebex.ccgx.C0-61-9A-B1-E2-F3::upnp:rootdevice\r\n\r\n"
        assertEquals(SsdpDevice("c0619ab1e2f3", "10.77.0.2", "http://10.77.0.2:8080/d.xml"),
            SsdpDiscovery.parseReply(reply, "10.77.0.9"))
        // no LOCATION: the packet's source is the host
        assertEquals("10.77.0.9", SsdpDiscovery.parseReply("USN: uuid:com.galtebex.ccgx.c0619ab1e2f3\r\n", "10.77.0.9")?.ipAddress)
        // another maker's reply, and one of ours without a portal id, are dropped
        assertNull(SsdpDiscovery.parseReply("USN: uuid:com.example.ccgx.c0619ab1e2f3\r\nLOCATION: http://10.77.0.2/\r\n", ""))
        assertNull(SsdpDiscovery.parseReply("USN: uuid:com.galtebex.ccgx.nothex\r\nLOCATION: http://10.77.0.2/\r\n", ""))
    }

    @Test
    fun descriptionTakesX_VrmPortalIdBeforeTheUdn() {
        val xml = "<root><device><friendlyName>Boat</friendlyName><serialNumber>HQ1</serialNumber>" +
            "<UDN>uuid:com.galtebex.ccgx.0123456789AB</UDN><X_MqttTokenPairing>1</X_MqttTokenPairing></device></root>"
        val fromUdn = SsdpDiscovery.parseDescription(xml, "10.77.0.2")!!
        assertEquals(listOf("0123456789ab", "HQ1", "Boat"), listOf(fromUdn.portalId, fromUdn.serial, fromUdn.friendlyName))
        assertTrue(fromUdn.mqttTokenPairing)
        assertFalse(fromUdn.mqttOnLan)
        val withId = xml.replace("<UDN>", "<v:X_VrmPortalId>FFEEDDCCBBAA</v:X_VrmPortalId><UDN>")
        assertEquals("ffeeddccbbaa", SsdpDiscovery.parseDescription(withId, "10.77.0.2")!!.portalId)
        assertNull(SsdpDiscovery.parseDescription("<root><serialNumber>HQ1</serialNumber></root>", "10.77.0.2"))
    }

    private fun mdns(): mDnsAsync = ViewModelStore().also { models += it }
        .let { ViewModelProvider(it, ViewModelProvider.AndroidViewModelFactory.getInstance(app))[mDnsAsync::class.java] }

    private fun explorer(): MdnsExplorer =
        Robolectric.buildActivity(MdnsExplorer::class.java).also { explorers += it }.setup().get()

    private fun awaitSearchEnd(explorer: Activity) =
        await("the end of the search") { "Nothing found yet.".takeIf { it in texts(explorer.window.decorView) } }

    private fun result(explorer: Activity) =
        listOf("serialFilter", "ipFilter", "portalIdFilter").map { shadowOf(explorer).resultIntent.getStringExtra(it) }

    @OptIn(ExperimentalComposeUiApi::class)
    private fun nodes(view: View): List<SemanticsNode> {
        fun root(v: View): ViewRootForTest? = v as? ViewRootForTest
            ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { root(g.getChildAt(it)) } }
        fun all(node: SemanticsNode): List<SemanticsNode> = listOf(node) + node.children.flatMap(::all)
        return root(view)!!.run { measureAndLayoutForTest(); all(semanticsOwner.unmergedRootSemanticsNode) }
    }

    private fun text(node: SemanticsNode) = node.config.getOrNull(SemanticsProperties.Text)?.joinToString("") { it.text }

    private fun texts(view: View) = nodes(view).mapNotNull(::text)

    private fun clickable(view: View, label: String): SemanticsNode =
        generateSequence(nodes(view).first { text(it) == label }) { it.parent }.first { SemanticsActions.OnClick in it.config }

    private fun click(view: View, label: String) {
        clickable(view, label).config[SemanticsActions.OnClick].action!!()
        idle()
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))

    /** Polls [value] while running the main looper, until it gives non-null (bounded). */
    private fun <T> await(what: String, seconds: Int = 30, value: () -> T?): T {
        repeat(seconds * 10) {
            idle()
            value()?.let { return it }
            Thread.sleep(100)
        }
        throw AssertionError("timed out waiting for $what")
    }

    /** Starts the GX stand-in inside the test network at [ip]; returns once it has announced itself. */
    private fun startGx(ip: String, serial: String = SERIAL): Process {
        if (!run("ip", "netns", "list").contains("gxlan")) run("bash", "tools/testnet.sh", "up")
        run("ip", "netns", "exec", "gxlan", "ip", "addr", "replace", "$ip/24", "dev", "gxdev")
        val java = System.getProperty("java.home") + "/bin/java"
        val process = ProcessBuilder("ip", "netns", "exec", "gxlan", java, "-Xmx64m", "-cp", System.getProperty("java.class.path"),
            "stubs.gxdevice.GxAnnouncer", ip, serial, PORTAL_ID, NAME, FIRMWARE).redirectErrorStream(true).start()
        standIns += process
        val ready = process.inputStream.bufferedReader().lineSequence().firstOrNull { it.startsWith("ready") }
        check(ready != null) { "the GX stand-in did not start at $ip (is tools/testnet.sh up?)" }
        return process
    }

    private fun stop(process: Process) {
        process.destroy()
        process.waitFor()
    }

    private fun run(vararg command: String): String {
        val process = ProcessBuilder(*command).redirectErrorStream(true).start()
        return process.inputStream.bufferedReader().readText().also { process.waitFor() }
    }

    companion object {
        const val SERIAL = "HQ2207D15C0"
        const val PORTAL_ID = "d15c0ffee007"
        const val NAME = "Test GX"
        const val FIRMWARE = "v3.60~7"
    }
}
