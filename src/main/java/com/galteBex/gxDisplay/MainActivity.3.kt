package com.galteBex.gxDisplay

import android.app.admin.DevicePolicyManager
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.util.Log
import androidx.activity.ComponentActivity
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch

class MainActivity : ComponentActivity() {

    val TAG = "GeckoViewDebug"

    private var wakeLock: PowerManager.WakeLock? = null

    internal lateinit var connectionManager: ConnectionManager

    internal lateinit var deviceRegistry: DeviceRegistry

    internal lateinit var kioskHelper: KioskHelper

    internal lateinit var vrmStore: VrmStore

    private lateinit var mDevicePolicyManager: DevicePolicyManager

    private var wifiWatchdogCallback: ConnectivityManager.NetworkCallback? = null
    // True if wifi has changed since rememberGoodWifi last stored an SSID.
    private var wifiChangedSinceRead = false

    // Steps through the saved networks while wifi stays down.
    private val wifiRecoveryHandler = Handler(Looper.getMainLooper())
    private var wifiRecoveryRunning = false
    private var wifiRecoveryCandidates: List<SavedWifiNetwork> = emptyList()
    private var wifiRecoveryCandidateIndex = 0

    private val wifiRecoveryStart = Runnable {
        // Skips the round if recovery was stopped or wifi associated while this start was waiting.
        if (wifiRecoveryRunning && !kioskHelper.isWifiAssociated()) {
            // Re-read the saved networks each time recovery starts.
            wifiRecoveryCandidates = kioskHelper.remembered()
            wifiRecoveryCandidateIndex = 0
            wifiRecoveryStep.run()
        }
    }

    private val wifiRecoveryStep = object : Runnable {
        override fun run() {
            // An empty candidate list ends this round without rescheduling; nothing retries until
            // beginWifiRecovery is called again.
            if (wifiRecoveryRunning && !kioskHelper.isWifiAssociated() &&
                wifiRecoveryCandidates.isNotEmpty()) {
                // The index wraps back to the first saved network, so recovery keeps cycling until
                // wifi associates or stopWifiRecovery runs.
                if (wifiRecoveryCandidateIndex >= wifiRecoveryCandidates.size) {
                    // Tried all of them; start over rather than give up.
                    wifiRecoveryCandidateIndex = 0
                }
                Log.d(TAG, "wifi still down, trying saved network " +
                    (wifiRecoveryCandidateIndex + 1) + " of " + wifiRecoveryCandidates.size)
                kioskHelper.rejoin(wifiRecoveryCandidates[wifiRecoveryCandidateIndex]) {
                    // already associated; nothing to do
                }
                // Each step schedules the next one WIFI_RECOVERY_STEP_MS later; with three saved
                // networks the order is 1, 2, 3, 1, and so on.
                wifiRecoveryCandidateIndex++
                wifiRecoveryHandler.postDelayed(this, WIFI_RECOVERY_STEP_MS)
            }
        }
    }

    /**
     * 10 × 60 × 1000 = 600,000 ms, ten minutes.
     */
    private val recoveryRestartCooldownMs = 10L * 60 * 1000

    private fun startWifiWatchdog() {
        // Begin working on recovery immediately: onLost below only fires on a
        // transition away from a connected network, never for one that was
        // already down when the watchdog started.
        beginWifiRecovery()

        val cm = getSystemService(CONNECTIVITY_SERVICE) as ConnectivityManager
        val request = NetworkRequest.Builder()
            .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
            .build()
        // Only triggers recovery; the rejoining itself is done by the recovery steps.
        val callback = object : ConnectivityManager.NetworkCallback() {
            override fun onLost(network: Network) {
                Log.d(TAG, "wifi lost, trying to get back on a saved network")
                // The round starts 5 s later; an onAvailable in that window removes the pending
                // start once its 1 s association check passes.
                beginWifiRecovery(initialDelayMs = 5000L)
            }

            override fun onAvailable(network: Network) {
                wifiChangedSinceRead = true
                // Confirm a second later that wifi is associated before stopping recovery.
                wifiRecoveryHandler.postDelayed({
                    if (kioskHelper.isWifiAssociated()) {
                        stopWifiRecovery()
                    }
                }, 1000L)
                // connectionManager is lateinit, and wifi callbacks can arrive before it is
                // assigned; touching it unassigned would throw.
                if (this@MainActivity::connectionManager.isInitialized) {
                    connectionManager.checkNow()
                }
            }
        }
        // Stored before registering and reset to null on failure, so a non-null value means
        // registration succeeded.
        wifiWatchdogCallback = callback
        try {
            cm.registerNetworkCallback(request, callback)
        } catch (e: Exception) {
            // A rejected registration must not crash the kiosk.
            Log.e(TAG, "could not register the wifi watchdog", e)
            wifiWatchdogCallback = null
        }
    }

    /**
     * Every call restarts from the first candidate; a second onLost mid-round discards the old
     * list and index.
     */
    private fun beginWifiRecovery(initialDelayMs: Long = 0L) {
        // Cancel any pending start/step before scheduling a fresh start.
        wifiRecoveryHandler.removeCallbacks(wifiRecoveryStart)
        wifiRecoveryHandler.removeCallbacks(wifiRecoveryStep)
        wifiRecoveryCandidates = emptyList()
        wifiRecoveryCandidateIndex = 0
        wifiRecoveryRunning = true
        // With the default 0 delay the start still runs later through the handler, not inline.
        wifiRecoveryHandler.postDelayed(wifiRecoveryStart, initialDelayMs)
    }

    private fun stopWifiRecovery() {
        wifiRecoveryRunning = false
        wifiRecoveryHandler.removeCallbacks(wifiRecoveryStart)
        wifiRecoveryHandler.removeCallbacks(wifiRecoveryStep)
        wifiRecoveryCandidates = emptyList()
        wifiRecoveryCandidateIndex = 0
    }

    /**
     * Stores the SSID of the current Wi-Fi network as the last good one.
     */
    private fun rememberGoodWifi() {
        // Nothing to do unless wifi has changed since the last remember.
        if (!wifiChangedSinceRead) return
        // SSIDs can arrive wrapped in double quotes; "<unknown ssid>" is read as no usable name.
        val ssid = kioskHelper.connectedWifiSsid?.removePrefix("\"")?.removeSuffix("\"")
            ?.takeIf { it.isNotEmpty() && it != "<unknown ssid>" } ?: return
        // The flag is cleared only once a usable SSID is in hand, so a failed read is retried on
        // the next call.
        wifiChangedSinceRead = false
        getSharedPreferences("DeviceOwnerPrefs", MODE_PRIVATE).edit().putString("lastGoodSsid", ssid).apply()
    }

    /**
     * Allows a recovery restart only when the app is device owner, and at most once
     * per [recoveryRestartCooldownMs].
     */
    private fun shouldRestartForRecovery(): Boolean {
        if (!isAdmin()) return false

        val prefs = getSharedPreferences("DeviceOwnerPrefs", MODE_PRIVATE)
        val now = System.currentTimeMillis()
        val lastRestart = prefs.getLong("lastRecoveryRestart", 0L)

        // With no stored timestamp lastRestart is 0, so the first restart is allowed. A clock set
        // backwards makes elapsed negative, which blocks restarts until the cooldown has passed by
        // the new clock.
        val elapsed = now - lastRestart
        if (elapsed < recoveryRestartCooldownMs) {
            Log.d("GeckoViewDebug", "restarted ${elapsed / 1000}s ago, not again")
            return false
        }

        // Recorded before the restart happens — this write is the thing that stops a
        // second restart from firing.
        prefs.edit().putLong("lastRecoveryRestart", now).commit()
        // commit() writes synchronously, so the timestamp is stored before the caller can kill the
        // process.
        return true
    }

    fun restartApp() {
        // Closes every activity in this task before the process is killed.
        finishAffinity();
        android.os.Process.killProcess(android.os.Process.myPid());
        System.exit(0)
    }

    fun setIp(newIp: String) {
        connectionManager.onGxAddressFound(newIp);
    }

    /**
     * Returns "" when no URL has been stored.
     */
    internal fun storedLocalUrl(): String = getSharedPreferences("DeviceOwnerPrefs", MODE_PRIVATE)
        .getString("cerboURL", null) ?: ""

    fun setUrl(newUrl: String) {
        Log.d(TAG, "setUrl: New URL: $newUrl")
        getSharedPreferences("DeviceOwnerPrefs", MODE_PRIVATE).edit().putString("cerboURL", newUrl).apply()
        connectionManager.onLocalUrlChanged();
    }

    /** Names the paired installation and how it is reached, e.g. "name  ·  local + VRM". */
    internal fun describePairedInstallation(): String {
        val prefs = getSharedPreferences("DeviceOwnerPrefs", MODE_PRIVATE)
        val address = prefs.getString("cerboIP", null) ?: ""
        // Falls back from site name to device name to machine serial; "" only when all three are
        // empty.
        val name = vrmStore.siteName.ifEmpty { vrmStore.deviceName }
            .ifEmpty { vrmStore.machineSerial() }

        val methods = listOfNotNull(
            if (address.isNotEmpty()) "local" else null,
            if (vrmStore.isUsable()) "VRM" else null,
        ).joinToString(" + ")

        // An empty name wins even when access methods exist, e.g. an address but no name gives
        // "None chosen yet".
        return when {
            name.isEmpty() -> "None chosen yet"
            methods.isEmpty() -> name
            else -> "$name  ·  $methods"
        }
    }

    /**
     * Label/value pairs for what is known about the paired device, skipping empty values.
     */
    internal fun deviceDetails(): List<Pair<String, String>> {
        val prefs = getSharedPreferences("DeviceOwnerPrefs", MODE_PRIVATE)
        return buildList {
            vrmStore.machineSerial().takeIf { it.isNotEmpty() }
                ?.let { add("Serial" to it) }
            vrmStore.portalId.takeIf { it.isNotEmpty() }
                ?.let { add("Portal id" to it) }
            vrmStore.venusVersion.takeIf { it.isNotEmpty() }
                ?.let { add("Venus" to it) }
            prefs.getString("cerboIP", null)?.takeIf { it.isNotEmpty() }
                ?.let { add("Address" to it) }
        }
    }

    /**
     * Fills in the paired GX's portal id over HTTP when it is missing, then looks
     * for the paired GX over SSDP and stores what it reports.
     */
    private fun enrichPairedDeviceOverSsdp() {
        lifecycleScope.launch {
            val prefs = getSharedPreferences("DeviceOwnerPrefs", MODE_PRIVATE)
            val ip = prefs.getString("cerboIP", null) ?: ""
            val pairedSerial = prefs.getString("cerboSERIAL", null) ?: ""

            // Ask the GX itself for its portal id when none is stored.
            var portalId = vrmStore.portalId
            // Only asks over HTTP when no portal id is stored and a local address is known.
            if (portalId.isEmpty() && ip.isNotEmpty()) {
                connectionManager.portalIdOverHttp(ip)?.let {
                    Log.d(TAG, "the GX at $ip says its portal id is $it")
                    vrmStore.portalId = it
                    portalId = it
                    deviceRegistry.remember(pairedSerial, it, source = IdentitySource.LOCAL)
                }
            }

            val found = SsdpDiscovery.discover()
            // Every device found is recorded, even when none of them turns out to be the paired
            // GX.
            for (device in found) {
                deviceRegistry.remember(
                    device.serial, device.portalId, device.friendlyName, source = IdentitySource.LOCAL
                )
            }

            if (found.isEmpty()) {
                Log.d(TAG, "SSDP found nothing; mDNS remains the only source")
                return@launch
            }

            // Match by portal id, then by address, then by serial.
            val mine = found.firstOrNull { it.portalId.equals(portalId, ignoreCase = true) }
                ?: found.firstOrNull { ip.isNotEmpty() && it.ipAddress == ip }
                ?: found.firstOrNull { pairedSerial.isNotEmpty() && it.serial.equals(pairedSerial, ignoreCase = true) }
                ?: return@launch

            Log.d(TAG, "SSDP: ${mine.displayName()} at ${mine.ipAddress}, portal id ${mine.portalId}, " +
                "${mine.venusVersion}")
            vrmStore.rememberSsdp(mine)

            refreshLocalIdentity()
        }
    }

    private fun refreshLocalIdentity() {
        val prefs = getSharedPreferences("DeviceOwnerPrefs", MODE_PRIVATE)
        val serial = prefs.getString("cerboSERIAL", null) ?: ""
        val ip = prefs.getString("cerboIP", null) ?: ""
        getMDnsAsyncModel().setSerialFilter(serial, ip)
    }

    /**
     * What we are about to talk to: the VRM site or the local GX.
     */
    private fun describeTarget(url: String): Connecting {
        if (url.startsWith("https://vrm.")) {
            return Connecting(true, vrmStore.siteName)
        }
        // Falls back to the stored address, and to "" when neither is known.
        val gx = vrmStore.deviceName
            .ifEmpty { getSharedPreferences("DeviceOwnerPrefs", MODE_PRIVATE).getString("cerboIP", null) ?: "" }
        return Connecting(false, gx)
    }

    private fun isAdmin(): Boolean {
        return mDevicePolicyManager.isDeviceOwnerApp(packageName)
    }

    private fun acquireWakeLock() {
        val powerManager = getSystemService(POWER_SERVICE) as PowerManager
        // A partial wake lock keeps the CPU running but not the screen; acquire() sets no timeout,
        // so it stays held until released.
        wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "MyApp::MyWakeLockTag")
        wakeLock?.acquire()
    }
}
