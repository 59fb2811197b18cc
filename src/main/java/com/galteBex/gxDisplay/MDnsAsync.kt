/*
 * Runs mDNS discovery in an AndroidViewModel. It publishes the Victron GX devices it finds as a
 * LiveData list and follows one chosen device, picked by its serial. A background loop rebuilds a
 * JmDNS instance on the local site address and listens for _http._tcp services. Each resolved
 * service is merged into the device list by serial, or by IP when it has no usable serial. After
 * each change, checkDeviceAvailability runs shortly afterwards on the main thread and updates the
 * status text. That check also restarts a ping loop for the chosen device's IP, which updates
 * isOnline, and posts ipChangedEvent when that device turns up at a new address. The list is read
 * from _devices.value and written back with postValue from both the IO threads and the main
 * thread.
 */
package com.galteBex.gxDisplay

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import java.net.Inet4Address
import java.net.InetAddress
import java.net.NetworkInterface
import java.net.SocketException
import javax.jmdns.JmDNS
import javax.jmdns.ServiceEvent
import javax.jmdns.ServiceListener
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class mDnsAsync(application: Application) : AndroidViewModel(application) {

    /**
     * Replaced on each discovery cycle; closeJmdns always sets it back to null.
     */
    private var jmdns: JmDNS? = null
    /**
     * Set by discoverVictronDevices and checked by its loop; it guards against starting a second
     * loop.
     */
    private var isDiscovering = false
    private var discoveryJob: Job? = null

    /**
     * Holds at most one entry per trackable serial, plus entries with an empty serial keyed only
     * by IP.
     */
    private val _devices = MutableLiveData<List<VictronDevice>>(emptyList())
    val devices: LiveData<List<VictronDevice>> get() = _devices

    /**
     * Serials are trimmed and lowercased before the check, so " None " and "TRUE" are rejected
     * just as a blank or null serial is.
     */
    private fun isTrackableSerial(serial: String?): Boolean {
        if (serial.isNullOrBlank()) return false
        val s = serial.trim().lowercase()
        return s != "true" && s != "unknown" && s != "none"
    }

    private fun closeJmdns() {
        try {
            jmdns?.close()
        } catch (e: Exception) {
            // Errors while closing are only printed, so the field is still cleared and the next
            // cycle starts a new instance.
            System.out.println("MDNSSERVICE could not close jmdns: ${e.message}")
        }
        jmdns = null
    }

    override fun onCleared() {
        super.onCleared()
        // Stops the discovery loop and the ping loop when the ViewModel is destroyed.
        discoveryJob?.cancel()
        jmdns?.close()
        isDiscovering = false
        stopPingingDevice()
    }

    /**
     * Holds "*<serial> is available" while the filtered serial is in the list, and null otherwise.
     */
    private val _deviceStatus = MutableLiveData<String?>()
    val deviceStatus: LiveData<String?> get() = _deviceStatus

    // IP of the filtered serial changed (device re-announced with a new IP).
    // Emitted as Pair(serial, newIp).
    private val _ipChangedEvent = MutableLiveData<Pair<String, String>?>()
    val ipChangedEvent: LiveData<Pair<String, String>?> get() = _ipChangedEvent

    /**
     * ipFilter holds the last IP seen for serialFilter; updating it whenever a new IP is seen
     * makes ipChangedEvent fire once per change rather than on every resolve.
     */
    private var serialFilter: String? = null
    private var ipFilter: String? = null

    fun setSerialFilter(serial: String?, ip: String?) {
        // An untrackable serial clears the status and stops pinging but leaves the previous
        // serialFilter and ipFilter as they were.
        if (!isTrackableSerial(serial)) {
            System.out.println("MDNSSERVICE SKIP: serial is empty or blank")
            _deviceStatus.postValue(null)
            stopPingingDevice()
            return
        }
        System.out.println("MDNSSERVICE SET serialFilter: $serial, ipFilter: $ip")
        serialFilter = serial
        ipFilter = ip
        checkDeviceAvailability()
    }

    private fun checkDeviceAvailability() {
        if (serialFilter.isNullOrBlank()) {
            System.out.println("MDNSSERVICE CHECK serialFilter is empty or blank, skipping")
            _deviceStatus.postValue(null)
            stopPingingDevice()
            return
        }

        val currentDevices = _devices.value ?: emptyList()
        // Matches the serial exactly and case-sensitively, unlike the check in isTrackableSerial.
        val device = currentDevices.firstOrNull { it.serial.isNotBlank() && it.serial == serialFilter }
        if (device != null) {
            System.out.println("MDNSSERVICE CHECK device found: ${device.serial}")
            _deviceStatus.postValue("*$serialFilter is available")
            // Each successful check cancels the ping loop and starts it again, even when the IP
            // has not changed.
            startPingingDevice(device.ipAddress)
            if (ipFilter != device.ipAddress) {
                System.out.println("MDNSSERVICE IP CHANGED for serial ${serialFilter} from ${ipFilter ?: ""} to ${device.ipAddress}")
                ipFilter = device.ipAddress
                _ipChangedEvent.postValue(device.serial to device.ipAddress)
            }
        } else {
            System.out.println("MDNSSERVICE CHECK no device found for serial: $serialFilter")
            _deviceStatus.postValue(null)
            stopPingingDevice()
        }
    }


    // to get realtime online status for this ip
    private var pingJob: Job? = null
    private fun startPingingDevice( ipAddress: String) {
        pingJob?.cancel()  // stops the previous job if it is running
        // Runs every 5 s until cancelled; each round waits up to 2 s for a reply and writes the
        // result into every list entry that has this IP.
        pingJob = CoroutineScope(Dispatchers.IO).launch { // create a new ping job
            var failCount = 0
            while (true) {
                val isReachable = pingDevice(ipAddress)
                System.out.println("MDNSSERVICE PING RESULT: $ipAddress $isReachable")
                updateDeviceOnlineStatus(ipAddress, isReachable)
                if (isReachable) failCount = 0 else failCount++
                if (failCount >= 3) {
                    System.out.println("MDNSSERVICE PING RESULT FALSE : $ipAddress $isReachable")
                    updateDeviceOnlineStatus(ipAddress, false)
                }
                delay(5000)
            }
        }
    }

    private fun stopPingingDevice() {
        pingJob?.cancel()
    }

    private fun pingDevice(ipAddress: String): Boolean {
        return try {
            // Any exception, such as an unparsable host, counts as unreachable.
            InetAddress.getByName(ipAddress).isReachable(2000)
        } catch (e: Exception) {
            e.printStackTrace()
            false
        }
    }


    private fun updateDeviceOnlineStatus(ipAddress: String, isOnline: Boolean) {
        val currentDevices = _devices.value ?: emptyList()
        // Matches entries by IP, so an entry with an empty serial at the same address is updated
        // as well.
        val updatedDevices = currentDevices.map { device ->
            if (device.ipAddress == ipAddress) {
                System.out.println("MDNSSERVICE Updating online status for device: ${device.serial} to $isOnline")
                device.copy(isOnline = isOnline)
            } else {
                device
            }
        }
        _devices.postValue(updatedDevices)
    }


    // retry delay after a discovery failure or while no local address is available
    private val discoveryRetryMs = 5000L
    // how often the discovery socket is rebuilt even while healthy
    private val discoveryRestartMs = 60000L

    // How it works:
    // It creates a JmDNS instance bound to the local network address.
    // It listens for any services of type _http._tcp, which Victron GX devices announce via mDNS.
    // Each resolved service is passed to handleServiceResolved(), which keeps it only
    // if it carries the "Victron" property, and extracts properties like "serial".
    fun discoverVictronDevices() {
        // A call while discovery is already running returns at once, so only one loop runs at a
        // time.
        if (isDiscovering) {
            return
        }
        isDiscovering = true

        // Each cycle binds a fresh JmDNS instance to the current local address and then waits 60
        // s. If there is no address, or any step throws, the cycle closes the instance and retries
        // after 5 s. A network change therefore takes effect within one cycle.
        discoveryJob = CoroutineScope(Dispatchers.IO).launch {
            while (isDiscovering) {
                try {
                    val localIpAddress = getLocalIpAddress()
                    if (localIpAddress == null) {
                        // no local address yet; retry soon
                        System.out.println("MDNSSERVICE no local address, waiting for a network")
                        closeJmdns()
                        delay(discoveryRetryMs)
                        continue
                    }
                    // Closes the old instance before creating a new one, so no more than one
                    // listener is ever registered.
                    closeJmdns()
                    jmdns = JmDNS.create(localIpAddress)
                    System.out.println("MDNSSERVICE discovery bound to $localIpAddress")

                    jmdns?.addServiceListener("_http._tcp.local.", object : ServiceListener {
                        override fun serviceAdded(event: ServiceEvent) {
                            System.out.println("MDNSSERVICE ADD 1 serviceAdded: ${event.info}")
                            // serviceAdded events do not yet carry the service's properties; this
                            // request makes JmDNS resolve the service, and the result comes back
                            // through serviceResolved.
                            jmdns?.requestServiceInfo(event.type, event.name)
                        }

                        override fun serviceRemoved(event: ServiceEvent) {
                            System.out.println("MDNSSERVICE ADD 1 removed: ${event.info}")
                            handleServiceRemoved(event)
                        }

                        override fun serviceResolved(event: ServiceEvent) {
                            handleServiceResolved(event)
                        }
                    })

                    // healthy: rebuild the socket periodically
                    delay(discoveryRestartMs)
                } catch (e: Exception) {
                    System.out.println("MDNSSERVICE discovery failed: ${e.message}")
                    e.printStackTrace()
                    closeJmdns()
                    delay(discoveryRetryMs)
                }
            }
            closeJmdns()
        }
    }

    private fun handleServiceRemoved(event: ServiceEvent) {
        // Only the first IPv4 address is used; getByName on a literal address just parses it, with
        // no DNS lookup.
        val ip = event.info.hostAddresses.firstOrNull {
            InetAddress.getByName(it) is Inet4Address
        }

        if (ip != null) {
            val currentDevices = _devices.value ?: emptyList<VictronDevice>()
            // Removes every entry at that address, whether it has a serial or is an IP-only entry.
            val updated = currentDevices.filterNot { it.ipAddress == ip }
            _devices.postValue(updated)

            // Re-evaluate correctly after removal
            CoroutineScope(Dispatchers.Main).launch {
                delay(100)
                checkDeviceAvailability()
            }
        } else {
            System.out.println("MDNSSERVICE Service removed: Unknown IP")
        }
    }


    private fun handleServiceResolved(event: ServiceEvent) {
        val info = event.info
        // toBoolean accepts "true" in any case; a missing Victron property gives null, and the
        // service is ignored.
        val isVictron = info.getPropertyString("Victron")?.toBoolean() == true

        if (isVictron) {
            val now = System.currentTimeMillis()
            val rawSerial = info.getPropertyString("serial") ?: ""
            // A GX whose serial comes back "true"/"none"/"unknown"/blank still
            // has a usable IP; keep tracking it (IP-only), it just can't be
            // matched to the serial filter.
            val trackable = isTrackableSerial(rawSerial)
            val serial = if (trackable) rawSerial else ""
            val urlPath = info.getPropertyString("UrlPath") ?: "Unknown"
            val ip = info.hostAddresses.firstOrNull {
                InetAddress.getByName(it) is Inet4Address
            } ?: return

            val currentDevices = _devices.value ?: emptyList<VictronDevice>()

            if (!trackable) {
                System.out.println("MDNSSERVICE NOT TRACKED: no usable serial ('$rawSerial') at $ip")
                // Entries without a usable serial are identified by IP alone, so a repeat
                // announcement only refreshes resolvedAtMs.
                val ipKnown = currentDevices.any { it.ipAddress == ip }
                val updated = if (!ipKnown) {
                    currentDevices + VictronDevice(serial, urlPath, ip, resolvedAtMs = now)
                } else {
                    // already known; just refresh the last-seen timestamp.
                    currentDevices.map { device ->
                        if (device.ipAddress == ip) device.copy(resolvedAtMs = now) else device
                    }
                }
                _devices.postValue(updated)
                CoroutineScope(Dispatchers.Main).launch {
                    delay(100)
                    checkDeviceAvailability()
                }
                return
            }

            // From here on the serial is trackable, and entries are identified by serial.
            val existingDevice = currentDevices.firstOrNull { it.serial == serial }

            if (existingDevice != null) {
                // IP address might have changed, so always update it
                if (existingDevice.ipAddress != ip) {
                    // IP changes are only reported for the serial being filtered on; other devices
                    // just get their address updated.
                    if (serial == serialFilter) {
                        System.out.println("MDNSSERVICE IP CHANGED for serial $serial from ${existingDevice.ipAddress} to $ip")
                        ipFilter = ip
                        _ipChangedEvent.postValue(serial to ip)
                    }
                    val updatedDevices = currentDevices.map {
                        if (it.serial == serial) {
                            it.copy(ipAddress = ip, resolvedAtMs = now)
                        } else {
                            it
                        }
                    }
                    _devices.postValue(updatedDevices)
                } else {
                    // Same IP, same serial, just update last seen
                    val updatedDevices = currentDevices.map {
                        if (it.serial == serial) {
                            it.copy(resolvedAtMs = now)
                        } else {
                            it
                        }
                    }
                    _devices.postValue(updatedDevices)
                }
            } else {
                // This is a new device.
                // isOnline is left at its default; the ping loop determines the correct status
                val isSelected = !serialFilter.isNullOrBlank() && serial == serialFilter
                val newDevice = VictronDevice(serial, urlPath, ip, isSelected, resolvedAtMs = now)
                // this new record supersedes any IP-only placeholder for the
                // same address, so it doesn't linger as a duplicate.
                val withoutPlaceholder =
                    currentDevices.filterNot { it.serial.isEmpty() && it.ipAddress == ip }
                _devices.postValue(withoutPlaceholder + newDevice)

                if (isSelected && ipFilter != ip) {
                    System.out.println("MDNSSERVICE IP CHANGED for serial $serial from $ipFilter to $ip")
                    ipFilter = ip
                    _ipChangedEvent.postValue(serial to ip)
                }
            }
            // Runs after every Victron service resolves, so the status and ping target follow the
            // latest list.
            CoroutineScope(Dispatchers.Main).launch {
                delay(100)  // Ensure _devices list is updated
                checkDeviceAvailability()
            }
        }
    }


}

/**
 * Returns the first non-loopback site-local address found, in the order the interfaces are listed.
 * The address can be IPv4 or IPv6, for example 192.168.x.x or 10.x.x.x. It returns null when there
 * is no such address. A SocketException from listing the interfaces is passed to the caller, and
 * in the discovery loop it is caught and retried.
 */
@Throws(SocketException::class)
fun getLocalIpAddress(): InetAddress? {
    for (networkInterface in NetworkInterface.getNetworkInterfaces()) {
        for (inetAddress in networkInterface.inetAddresses) {
            if (!inetAddress.isLoopbackAddress && inetAddress.isSiteLocalAddress && inetAddress != null) {
                return inetAddress // Found a site-local (private) IP address
            }
        }
    }
    return null
}
