package com.galteBex.gxDisplay

import android.util.Log
import java.net.DatagramPacket
import java.net.HttpURLConnection
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.MulticastSocket
import java.net.SocketTimeoutException
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/// Discovers Victron devices on the local network by multicasting an SSDP M-SEARCH and then reading the
/// description file each device points at.
///
/// The portal id is read from X_VrmPortalId when present and recovered from the USN device id otherwise. Several
/// search targets are sent, so a device can answer more than once; replies are keyed by portal id, so the duplicates
/// that produces are dropped.
object SsdpDiscovery {

    private val SEARCH_TARGETS = listOf(
        "urn:schemas-upnp-org:device:Basic:1",
        "upnp:rootdevice"
    )

    private const val TAG = "SSDPSERVICE"

    private const val GROUP = "239.255.255.250"
    private const val PORT = 1900
    /**
     * Devices spread their replies over up to this many seconds, so timeoutMs should stay above
     * 2000 ms.
     */
    private const val MX_SECONDS = 2
    /// how long to wait for a description file
    private const val DESCRIPTION_TIMEOUT_MS = 3000

    /// Searches the local network for Victron devices.
    ///
    /// Returns the devices found. The search itself takes roughly [timeoutMs].
    ///
    /// With [withDetails] set (the default) every device is afterwards read from its description file.
    suspend fun discover(timeoutMs: Long = 4000, withDetails: Boolean = true): List<SsdpDevice> = withContext(Dispatchers.IO) {
        // Insertion order keeps devices in the order they first answered.
        val found = LinkedHashMap<String, SsdpDevice>()

        var socket: MulticastSocket? = null
        try {
            // plain (unbound) constructor so the address can be reused, binding to the wildcard address so replies
            // from every interface are received
            val s = MulticastSocket(null)
            // Reuse has to be set before the bind, which is why the socket is created unbound.
            s.reuseAddress = true
            // Port 0 takes an ephemeral port, so unicast replies come back to this port rather
            // than to 1900.
            s.bind(InetSocketAddress(0))
            // Lets the multicast search cross up to 4 router hops.
            s.timeToLive = 4
            // Receive wakes at least every 500 ms to re-check the deadline, so the search can run
            // up to about 500 ms past timeoutMs.
            s.soTimeout = 500
            socket = s

            val group = InetAddress.getByName(GROUP)
            try {
                // join it so answers can travel as multicast as well as plain unicast
                s.joinGroup(group)
            } catch (e: Exception) {
                // still possible to get unicast replies, just log it
                Log.d(TAG, "could not join $GROUP, unicast replies only: ${e.message}")
            }

            SEARCH_TARGETS.forEach { st ->
                val request = ("M-SEARCH * HTTP/1.1\r\n" +
                    "HOST: $GROUP:$PORT\r\n" +
                    "MAN: \"ssdp:discover\"\r\n" +
                    "MX: $MX_SECONDS\r\n" +
                    "ST: $st\r\n\r\n").toByteArray()
                s.send(DatagramPacket(request, request.size, group, PORT))
            }

            val deadline = System.currentTimeMillis() + timeoutMs
            // One buffer is reused; each reply is copied into a String before the next receive.
            // Replies longer than 4096 bytes are cut off.
            val buffer = ByteArray(4096)
            while (System.currentTimeMillis() < deadline) {
                val packet = DatagramPacket(buffer, buffer.size)
                try {
                    s.receive(packet)
                } catch (e: SocketTimeoutException) {
                    // nothing new yet
                    continue
                }

                // the packet's source address is the fallback host when the reply carries no LOCATION
                val reply = String(packet.data, 0, packet.length)
                // With no LOCATION and no source address the host is empty and the reply is
                // dropped.
                val device = parseReply(reply, packet.address?.hostAddress ?: "") ?: continue
                // The first reply for a portal id wins; later ones are ignored.
                if (!found.containsKey(device.portalId)) {
                    Log.d(TAG, "found ${device.portalId} at ${device.ipAddress}")
                    found[device.portalId] = device
                }
            }
        } catch (e: Exception) {
            // Any failure ends the search, but devices already collected are still returned.
            Log.w(TAG, "SSDP search failed: ${e.message}")
        } finally {
            socket?.close()
        }

        // Without details, each device carries only the portal id, host and LOCATION from its
        // reply.
        if (!withDetails) {
            return@withContext found.values.toList()
        }

        // enrich each device with the rest of its description
        found.values.map { device ->
            fetchDescription(device.descriptionUrl)?.let { merge(device, it) } ?: device
        }
    }

    /// Finds one device by portal id.
    ///
    /// Runs [discover] without details ([timeoutMs] passed through) and filters on the portal id. null is returned
    /// when the portal id is blank or nothing with that portal id answered.
    suspend fun findByPortalId(portalId: String, timeoutMs: Long = 4000): SsdpDevice? {
        // Ids from replies are always lowercase, so the argument is lowercased to match.
        val id = portalId.trim().lowercase()
        if (id.isEmpty()) return null
        return discover(timeoutMs, withDetails = false).find { it.portalId == id }
    }

    /// turns one M-SEARCH reply into a device, null when it is not a Victron reply with a usable portal id and host
    internal fun parseReply(reply: String, sourceAddress: String): SsdpDevice? {
        val headers = HashMap<String, String>()
        for (line in reply.split("\r\n", "\n")) {
            val colon = line.indexOf(':')
            // Skips lines without a colon (such as the status line). Splitting at the first colon
            // keeps URLs in values intact. A repeated header keeps its last value.
            if (colon <= 0) continue
            headers[line.substring(0, colon).trim().uppercase()] = line.substring(colon + 1).trim()
        }

        val usn = headers["USN"].orEmpty()
        val location = headers["LOCATION"].orEmpty()
        // Header names are uppercased, but this match on the values is case-sensitive.
        if (!usn.contains("com.galtebex") && !location.contains("com.galtebex")) {
            return null
        }

        // The USN is tried first, then the LOCATION URL.
        val portalId = portalIdFromUsn(usn).ifEmpty { portalIdFromUsn(location) }
        if (portalId.isEmpty()) {
            Log.d(TAG, "Victron reply with no usable portal id: $usn")
            return null
        }

        // host from LOCATION, falling back to the packet's source address
        val host = try {
            // A malformed LOCATION throws and falls back to the source address.
            if (location.isNotEmpty()) URL(location).host else sourceAddress
        } catch (e: Exception) {
            sourceAddress
        }
        if (host.isEmpty()) return null

        return SsdpDevice(portalId = portalId, ipAddress = host, descriptionUrl = location)
    }

    /// extracts the portal id from a USN, i.e. the 12 hex digits (colons or dashes allowed) after
    /// `com.galtebex.<type>.`, lowercased with the separators taken out. Empty when there is none.
    fun portalIdFromUsn(value: String): String {
        // the first MAC-shaped group after the product type is the one used
        val mac = Regex("com\\.galtebex\\.[A-Za-z0-9_]+\\.((?:[0-9A-Fa-f]{2}[:\\-]?){6})").find(value)
            ?.groupValues?.get(1)
            ?: return ""
        // For example "01-23-45-67-89-AB:" becomes "0123456789ab".
        val compact = mac.replace(":", "").replace("-", "").lowercase()
        return if (compact.length == 12) compact else ""
    }

    /// reads a description file into a device, returns null when the GET fails
    internal fun fetchDescription(url: String): SsdpDevice? {
        if (url.isEmpty()) return null

        var connection: HttpURLConnection? = null
        return try {
            val c = URL(url).openConnection() as HttpURLConnection
            c.connectTimeout = DESCRIPTION_TIMEOUT_MS
            c.readTimeout = DESCRIPTION_TIMEOUT_MS
            c.useCaches = false
            connection = c
            // An HTTP error status throws here, so the device keeps only its reply data.
            val body = c.inputStream.bufferedReader().use { it.readText() }
            parseDescription(body, URL(url).host)
        } catch (e: Exception) {
            Log.d(TAG, "could not read $url: ${e.message}")
            null
        } finally {
            connection?.disconnect()
        }
    }

    /// pulls a device out of a description file, null when it carries no portal id
    fun parseDescription(xml: String, host: String): SsdpDevice? {
        // X_VrmPortalId takes priority; the UDN is tried only when that tag is missing or empty.
        val portalId = tag(xml, "X_VrmPortalId").lowercase().ifEmpty { portalIdFromUsn(tag(xml, "UDN")) }
        if (portalId.isEmpty()) return null

        return SsdpDevice(
            portalId = portalId,
            ipAddress = host,
            descriptionUrl = "",              // the caller still has its own url, the description does not repeat it
            serial = tag(xml, "serialNumber"),
            friendlyName = tag(xml, "friendlyName"),
            modelName = tag(xml, "modelName"),
            modelNumber = tag(xml, "modelNumber"),
            venusVersion = tag(xml, "X_VenusVersion"),
            mqttOnLan = tag(xml, "X_MqttOnLan") == "1",
            mqttWssOnLan = tag(xml, "X_MqttWssOnLan") == "1",
            mqttTokenPairing = tag(xml, "X_MqttTokenPairing") == "1"
        )
    }

    /// trimmed content of the first `<name>` element, namespace prefixes are ignored; empty when there is none
    private fun tag(xml: String, name: String): String {
        // Only text content is matched; an element holding child elements yields nothing.
        val match = Regex("<(?:[A-Za-z0-9_]+:)?$name(?:\\s[^>]*)?>([^<]*)<").find(xml) ?: return ""
        return match.groupValues[1].trim()
    }

    /// the details from the description, with the ip address and description url taken from the reply
    internal fun merge(reply: SsdpDevice, details: SsdpDevice): SsdpDevice {
        // The portal id from the description replaces the one from the reply.
        return details.copy(ipAddress = reply.ipAddress, descriptionUrl = reply.descriptionUrl)
    }
}
