package com.galteBex.gxDisplay

import android.os.Looper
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
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Discovery (issue 7): mDNS, SSDP and the explorer, against the GX stand-in on the test network (tools/testnet.sh). */
@RunWith(RobolectricTestRunner::class)
class DiscoveryTest {
    private val app = RuntimeEnvironment.getApplication()
    private val standIns = mutableListOf<Process>()
    private val models = mutableListOf<ViewModelStore>()

    @After
    fun stopAll() {
        standIns.forEach(::stop)
        models.forEach { it.clear() }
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

    /** Polls [value] while idling the main looper, until it gives non-null (bounded). */
    private fun <T> await(what: String, seconds: Int = 30, value: () -> T?): T {
        repeat(seconds * 10) {
            shadowOf(Looper.getMainLooper()).idle()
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
