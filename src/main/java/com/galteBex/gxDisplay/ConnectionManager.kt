package com.galteBex.gxDisplay

import android.content.Context
import android.os.PowerManager
import android.util.Base64
import android.util.Log
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import com.galteBex.gxDisplay.ui.theme.ThemeMode
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.security.MessageDigest
import java.security.SecureRandom
import java.security.cert.X509Certificate
import javax.net.ssl.HostnameVerifier
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocketFactory
import javax.net.ssl.TrustManager
import javax.net.ssl.X509TrustManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/** A URL with the session token removed: everything from `#gxjwt=` on is replaced by
 * `#gxjwt=<redacted>`, so the host stays readable while the token does not appear. */
fun redactedUrl(url: String?): String {
    if (url == null) return ""
    // Only the first marker counts, and everything after it is dropped.
    val marker = url.indexOf("#gxjwt=")
    if (marker < 0) return url
    return url.substring(0, marker) + "#gxjwt=<redacted>"
}

/**
 * Decides whether the display should show the local GX device (LAN) or VRM as a
 * remote console, and keeps the answer current.
 *
 * Both targets are just URLs loaded into the WebView, so "switching" is a load.
 */
class ConnectionManager(
    context: Context,
    private val scope: CoroutineScope,
    private val loadUrl: (String) -> Unit,
    /** The mDNS sightings of devices announcing themselves at an address. */
    private val sightingsAt: (String) -> List<Sighting> = { emptyList() },
    /** Whether the WebView currently shows a page. */
    private val pageShowing: () -> Boolean = { false },
    /** Whether a load is in progress right now. */
    private val loadInFlight: () -> Boolean = { false },
) {
    companion object {
        private const val TAG = "VRMSWITCH"
        private val VRM_BASE_URL: String get() = FixedHosts.url("https://vrm.galtebex.com")
        private const val PROBE_TIMEOUT_MS = 3000

        /** Poll faster until the GX has answered once, so a fresh start connects quickly. */
        private const val STARTUP_POLL_MS = 5_000L
        private const val LOCAL_POLL_MS = 15_000L

        /** Polled less hard while on VRM. */
        private const val VRM_POLL_MS = 20_000L

        /** How long to wait after a failed VRM login before trying again. */
        private const val VRM_RETRY_BACKOFF_MS = 60_000L

        /** Renew the VRM session token this long before its `exp`. */
        private const val JWT_RENEW_MARGIN_MS = 2 * 60_000L

        // Probe results needed before returning to the local GX or leaving it for VRM.
        private const val SUCCESSES_TO_RETURN_LOCAL = 1
        private const val FAILURES_TO_LEAVE_LOCAL = 3

        /**
         * How long after the last load, with the GX answering but no page
         * showing, before the local page is loaded again.
         */
        private const val RELOAD_WHEN_BLANK_MS = 30_000L

        /** Minimum spacing between SSDP searches for the device. */
        private const val SSDP_INTERVAL_MS = 30_000L

        /** A VRM portal id: twelve hex digits. */
        internal val PORTAL_ID_FORM = Regex("""[0-9a-fA-F]{12}""")

        /** Built once and reused, since the probe runs on every poll. */
        private var permissiveFactory: SSLSocketFactory? = null

        /** The HTTP statuses from the GUI URL that count as a device answering. */
        internal val GX_PROBE_STATUS = setOf(
            HttpURLConnection.HTTP_OK,
            HttpURLConnection.HTTP_MOVED_PERM,
            HttpURLConnection.HTTP_MOVED_TEMP,
            HttpURLConnection.HTTP_SEE_OTHER,
            307,
            308,
            HttpURLConnection.HTTP_UNAUTHORIZED,
            HttpURLConnection.HTTP_FORBIDDEN,
        )

        /** An mDNS sighting younger than this confirms the device at an address. */
        private const val FRESH_SIGHTING_MS = 120_000L

        /** Words in a certificate subject that mark a Venus OS device. */
        private val VENUS_CERT_MARKERS = listOf("Victron", "Venus OS")

        /** The GUI URL of a GX at this address, empty when there is no address. */
        fun localUrlFor(ip: String): String {
            if (ip.isEmpty()) return ""
            return "https://$ip/gui-v2/?fullscreen"
        }

        /** The base64url `exp` of a VRM session token, in ms, 0 if it cannot be read. */
        fun jwtExpiryMs(jwt: String): Long {
            try {
                val payload = jwt.split(".").getOrNull(1) ?: return 0L
                val json = String(Base64.decode(payload, Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP), Charsets.UTF_8)
                val exp = JSONObject(json).optLong("exp", 0L)
                if (exp > 0L) return exp * 1000
            } catch (_: Exception) {
            }
            return 0L
        }
    }

    private val appContext = context.applicationContext
    private val store = VrmStore(appContext)
    private val registry = DeviceRegistry(appContext)
    private var pollJob: Job? = null
    private var lastLoadAt = 0L
    private var localFailures = 0
    private var localSuccesses = 0
    private var localEverReachable = false
    private var vrmRetryNotBeforeMs = 0L
    private var ssdpNotBeforeMs = 0L

    /**
     * Expiry of the VRM session token currently on screen, 0 when on local,
     * when no token has been issued yet, or when the expiry could not be read.
     */
    private var vrmJwtExpiresAtMs = 0L

    /**
     * The installation id the VRM console is currently showing, so that a
     * change of [VrmStore.idSite] reloads the console.
     */
    private var vrmSiteShowing = ""

    val mode: MutableState<ConnectionMode> = mutableStateOf(ConnectionMode.LOCAL)

    /** One line of status: the connection and what it shows. */
    fun describeConnection(): String = when (mode.value) {
        ConnectionMode.VRM -> "Through VRM  ·  ${describeTarget()}"
        ConnectionMode.LOCAL ->
            if (localIp().isEmpty()) "Looking for the GX" else "Local GX  ·  ${describeTarget()}"
    }

    /** The installation name on VRM, the address on the LAN. */
    fun describeTarget(): String = when (mode.value) {
        ConnectionMode.VRM -> store.siteName.ifEmpty { "site ${store.idSite}" }
        ConnectionMode.LOCAL -> localIp().ifEmpty { "no address yet" }
    }

    /** Starts polling. Safe to call repeatedly. */
    fun start() {
        if (pollJob?.isActive == true) return

        lastLoadAt = System.currentTimeMillis()
        pollJob = scope.launch {
            while (isActive) {
                try {
                    evaluate()
                } catch (e: Exception) {
                    Log.e(TAG, "connection check failed", e)
                }
                delay(currentPollIntervalMs())
            }
        }
        Log.d(TAG, "started, VRM fallback ${if (store.isUsable()) "armed" else "not configured"}")
    }

    /** Stops polling. The WebView itself is left alone. */
    fun stop() {
        pollJob?.cancel()
        pollJob = null
    }

    /**
     * The stored local URL changed. Reflect it immediately rather than waiting
     * for the next poll.
     */
    fun onLocalUrlChanged() {
        if (mode.value == ConnectionMode.LOCAL) {
            load(localUrl())
        } else {
            checkNow()
        }
    }

    /** Run one evaluation on demand. */
    fun checkNow() {
        scope.launch {
            try {
                evaluate()
            } catch (e: Exception) {
                Log.e(TAG, "connection check failed", e)
            }
        }
    }

    /** Load the current connection afresh; on VRM this fetches a new session token. */
    fun reloadCurrent() {
        scope.launch {
            if (mode.value == ConnectionMode.VRM) {
                enterVrm(force = true)
            } else {
                load(localUrl())
            }
        }
    }

    /** A GX has been found at this address: store it and act on it. */
    fun onGxAddressFound(ip: String, serial: String? = null) {
        if (ip.isEmpty()) return
        val url = localUrlFor(ip)
        val sameUrl = prefs().getString("cerboURL", null) == url
        val editor = prefs().edit()
        editor.putString("cerboIP", ip)
        editor.putString("cerboURL", url)
        if (serial != null) {
            editor.putString("cerboSERIAL", serial)
        }
        editor.apply()
        Log.d(TAG, "GX at $ip${if (!sameUrl) "" else ", where it already was"}")
        localFailures = 0
        if (!sameUrl) onLocalUrlChanged() else checkNow()
    }

    /** The VRM configuration changed: drop the login backoff and check again. */
    fun onConfigurationChanged() {
        vrmRetryNotBeforeMs = 0L
        checkNow()
    }

    /** Guards against two evaluations running at the same time. */
    private var evaluating = false
    private suspend fun evaluate() {
        if (evaluating) return
        evaluating = true
        try {
            evaluateLocked()
        } finally {
            evaluating = false
        }
    }

    private suspend fun evaluateLocked() {
        // Nothing is checked or loaded while the screen is off.
        if (!displayIsOn()) return

        updateLocalKnowledge()
        val source = chooseSource()
        show(source)
    }

    /** The display came back on: check now rather than at the next poll. */
    fun onScreenOn() {
        checkNow()
    }

    private fun displayIsOn(): Boolean {
        val power = appContext.getSystemService(Context.POWER_SERVICE) as? PowerManager
            ?: return true
        return power.isInteractive
    }

    /** Where the screen should be, and why. Nothing is loaded here. */
    private fun chooseSource(): GuiChoice {
        val ipConfigured = localIp().isNotEmpty()
        val vrmUsable = store.isUsable()

        if (!ipConfigured && !vrmUsable) return GuiChoice(GuiSource.NOTHING, "nothing is paired yet")
        if (!ipConfigured) return GuiChoice(GuiSource.VRM, "no local GX address on file")
        if (!vrmUsable) return GuiChoice(GuiSource.LOCAL, "no VRM fallback available")

        return when (localProbeVerdict()) {
            true -> GuiChoice(GuiSource.LOCAL, "the GX answers")
            false -> GuiChoice(GuiSource.VRM, "the GX is unreachable")
            // Too little history to move either way.
            null -> GuiChoice(currentSource(), "no change")
        }
    }

    /**
     * Whether recent probes say the GX answers, with hysteresis: null until
     * enough results point one way.
     */
    private fun localProbeVerdict(): Boolean? = when {
        localSuccesses >= SUCCESSES_TO_RETURN_LOCAL -> true
        localFailures >= FAILURES_TO_LEAVE_LOCAL -> false
        else -> null
    }

    /** Whether an SSDP search may be sent now, spaced by [SSDP_INTERVAL_MS]. */
    private fun ssdpAllowedNow(): Boolean {
        val now = System.currentTimeMillis()
        if (now < ssdpNotBeforeMs) return false
        ssdpNotBeforeMs = now + SSDP_INTERVAL_MS
        return true
    }

    private fun currentSource(): GuiSource = when {
        mode.value == ConnectionMode.VRM -> GuiSource.VRM
        localIp().isEmpty() -> GuiSource.NOTHING
        else -> GuiSource.LOCAL
    }

    /** Probe the local GX and update the counters, searching over SSDP when it is lost. */
    private suspend fun updateLocalKnowledge() {
        val ip = localIp()

        if (ip.isEmpty()) {
            localFailures = 0
            localSuccesses = 0
            if (store.machineSerial().isEmpty() && store.portalId.isNotEmpty()) {
                locateOverSsdp()
            }
            return
        }

        if (probeLocal(ip)) {
            localSuccesses++
            localFailures = 0
            localEverReachable = true
            return
        }

        localFailures++
        localSuccesses = 0
        if (store.portalId.isEmpty() || localFailures < FAILURES_TO_LEAVE_LOCAL) return
        locateOverSsdp()
    }

    /**
     * Put the screen where the decision says it belongs. Loads happen on a
     * change of source, to follow a change of VRM site or renew its token, and
     * to retry a local page that is not showing.
     */
    private suspend fun show(choice: GuiChoice) {
        val changed = choice.source != currentSource()
        if (changed) Log.d(TAG, "switching to ${choice.source}: ${choice.reason}")

        when (choice.source) {
            GuiSource.VRM -> when {
                changed -> enterVrm(force = false)
                vrmSiteShowing != store.idSite -> {
                    Log.d(TAG, "VRM installation is now ${store.idSite}, reloading the console")
                    enterVrm(force = true)
                }
                jwtNeedsRenewal() -> {
                    Log.d(TAG, "VRM session token is about to expire, renewing")
                    enterVrm(force = true)
                }
            }
            GuiSource.LOCAL -> when {
                changed -> enterLocal()
                localFailures == 0 &&
                    !pageShowing() && !loadInFlight() &&
                    sinceLastLoad() > RELOAD_WHEN_BLANK_MS -> {
                    Log.d(TAG, "the GX answers but no page is showing, loading it")
                    enterLocal()
                }
            }
            GuiSource.NOTHING -> if (changed) enterLocal()
        }
    }

    /** Search for the paired GX by its portal id over SSDP and take its address if it moved. */
    private suspend fun locateOverSsdp() {
        if (!ssdpAllowedNow()) return

        val portalId = store.portalId
        val device = SsdpDiscovery.findByPortalId(portalId) ?: return
        if (device.ipAddress == localIp()) return

        Log.d(TAG, "SSDP found the paired GX ($portalId) at ${device.ipAddress}")
        registry.remember(device.serial, device.portalId, device.friendlyName, source = IdentitySource.LOCAL)
        onGxAddressFound(device.ipAddress)
    }

    /** The URL to load first: the local GUI when that is the choice, otherwise nothing. */
    fun initialUrl(): String = if (chooseSource().source == GuiSource.LOCAL) localUrl() else ""

    /** How quickly to poll right now. */
    private fun currentPollIntervalMs(): Long = when {
        mode.value == ConnectionMode.LOCAL && !localEverReachable -> STARTUP_POLL_MS
        mode.value == ConnectionMode.LOCAL -> LOCAL_POLL_MS
        else -> VRM_POLL_MS
    }

    private fun enterLocal() {
        mode.value = ConnectionMode.LOCAL
        vrmJwtExpiresAtMs = 0L
        load(localUrl())
    }

    private suspend fun enterVrm(force: Boolean) {
        val auth = store.auth()
        val siteId = store.idSite
        if (auth == null || siteId.isEmpty()) {
            Log.w(TAG, "VRM requested but no account or installation is configured")
            return
        }

        // A failed login is not retried on every poll.
        if (!force && System.currentTimeMillis() < vrmRetryNotBeforeMs) return

        val jwt = try {
            withContext(Dispatchers.IO) { fetchJwt(auth) }
        } catch (e: Exception) {
            Log.w(TAG, "could not get a VRM session token: ${e.message}")
            vrmRetryNotBeforeMs = System.currentTimeMillis() + VRM_RETRY_BACKOFF_MS
            return
        }
        vrmRetryNotBeforeMs = 0L
        vrmJwtExpiresAtMs = jwtExpiryMs(jwt)
        vrmSiteShowing = siteId
        mode.value = ConnectionMode.VRM
        load(vrmUrl(siteId, jwt))
        Log.d(TAG, "VRM console loaded for site $siteId, token valid for ${if (vrmJwtExpiresAtMs > 0) (vrmJwtExpiresAtMs - System.currentTimeMillis()) / 1000 else -1}s")
    }

    private fun jwtNeedsRenewal(): Boolean =
        vrmJwtExpiresAtMs > 0 && System.currentTimeMillis() > vrmJwtExpiresAtMs - JWT_RENEW_MARGIN_MS

    private fun sinceLastLoad(): Long = System.currentTimeMillis() - lastLoadAt

    private fun load(url: String) {
        if (url.isEmpty()) return
        lastLoadAt = System.currentTimeMillis()
        scope.launch(Dispatchers.Main) { loadUrl(url) }
    }

    // --- URLs -------------------------------------------------------------

    private fun prefs() = appContext.getSharedPreferences("DeviceOwnerPrefs", Context.MODE_PRIVATE)

    private fun localIp(): String = prefs().getString("cerboIP", null).orEmpty()

    private fun localUrl(): String {
        val stored = prefs().getString("cerboURL", null).orEmpty()
        val url = stored.ifEmpty { localUrlFor(localIp()) }
        if (url.isEmpty()) return ""

        // App theme: append colorScheme, preserving any existing query string.
        val withParam = "$url${colorSchemeParam(url)}"
        return "$withParam${gxSessionKey()}"
    }

    /** The pinned certificate fingerprint as a URL fragment, empty until one is pinned. */
    private fun gxSessionKey(): String {
        val fingerprint = store.certFingerprint
        return if (fingerprint.isEmpty()) "" else "#gxid=$fingerprint"
    }

    private fun colorSchemeParam(url: String): String {
        val scheme = when (ThemeMode.stored(appContext)) {
            ThemeMode.Light -> "light"
            ThemeMode.Dark -> "dark"
            ThemeMode.Auto -> return ""
        }
        val separator = if (url.contains("?")) "&" else "?"
        return "${separator}colorScheme=$scheme"
    }

    /** The VRM remote console of this site, with the session token in the fragment. */
    private fun vrmUrl(siteId: String, jwt: String): String {
        val base = "$VRM_BASE_URL/installation/$siteId/remote-console?guiv=2"
        val url = "$base${colorSchemeParam(base)}"
        return "$url#gxjwt=${URLEncoder.encode(jwt, "UTF-8")}"
    }

    // --- Local reachability -----------------------------------------------

    private suspend fun probeLocal(ip: String): Boolean = withContext(Dispatchers.IO) {
        val answer = runCatching {
            val url = URL("https://$ip/gui-v2/")
            val connection = (url.openConnection() as HttpsURLConnection).apply {
                sslSocketFactory = permissiveSocketFactory()
                hostnameVerifier = HostnameVerifier { _, _ -> true }
                connectTimeout = PROBE_TIMEOUT_MS
                readTimeout = PROBE_TIMEOUT_MS
                instanceFollowRedirects = false
                requestMethod = "HEAD"
            }
            try {
                connection.connect()
                serverCertificate(connection).let { connection.responseCode to it }
            } finally {
                connection.disconnect()
            }
        }.getOrNull()

        when {
            answer == null -> {
                Log.d(TAG, "local probe https://$ip/gui-v2/ -> unreachable")
                false
            }
            answer.first !in GX_PROBE_STATUS -> {
                Log.d(TAG, "local probe https://$ip/gui-v2/ -> ${answer.first}, not a GX answer")
                false
            }
            else -> isPairedGx(ip, answer.first, answer.second)
        }
    }

    /**
     * Whether what answered at the address is the paired device. A certificate
     * is trusted the first time it is seen and pinned after that.
     */
    internal suspend fun isPairedGx(ip: String, status: Int, certificate: X509Certificate?): Boolean {
        if (certificate == null) {
            return probeVerdict(ip, status, true, "no certificate to check")
        }

        val subject = certificate.subjectX500Principal?.name?.takeIf { it.isNotBlank() }
            ?: return probeVerdict(ip, status, true, "no certificate to check")
        if (VENUS_CERT_MARKERS.none { subject.contains(it, ignoreCase = true) }) {
            return probeVerdict(ip, status, false, "certificate says \"$subject\", not a Venus device")
        }

        val fingerprint = fingerprintOf(certificate)
            ?: return probeVerdict(ip, status, true, "certificate unreadable")

        // Without a serial or portal id there is nothing to confirm a pin against.
        if (store.machineSerial().isEmpty() && store.portalId.isEmpty()) {
            store.forgetCertificate("no identity on file to confirm one against")
            return probeVerdict(ip, status, true, "no identity on file, nothing to pin against")
        }

        val pinned = store.certFingerprint
        if (pinned.isEmpty()) {
            // First contact: trust on first use.
            store.certFingerprint = fingerprint
            onLocalUrlChanged()
            return probeVerdict(ip, status, true, "pinned this GX's certificate")
        }
        if (pinned.equals(fingerprint, ignoreCase = true)) {
            return probeVerdict(ip, status, true, "certificate matches")
        }

        // A Venus device with a different certificate: adopt it only if the
        // paired device can be confirmed at this address.
        if (confirmPairedDeviceAt(ip)) {
            store.certFingerprint = fingerprint
            return probeVerdict(ip, status, true, "new certificate, and the device confirmed itself")
        }
        return probeVerdict(ip, status, false, "a Venus device, but not the paired one")
    }

    private fun probeVerdict(ip: String, status: Int, isGx: Boolean, reason: String): Boolean {
        Log.d(TAG, "local probe https://$ip/gui-v2/ -> $status, GX: $isGx ($reason)")
        return isGx
    }

    /**
     * Whether the paired device can be confirmed at this address, through mDNS
     * sightings, the portal id it reports over HTTP, or an SSDP search.
     */
    private suspend fun confirmPairedDeviceAt(ip: String): Boolean {
        val serial = store.machineSerial()
        val portalId = store.portalId
        if (serial.isEmpty() && portalId.isEmpty()) return false
        val ours = listOf(serial, registry.serialFor(portalId)).filter(String::isNotEmpty)

        val sightings = sightingsAt(ip)

        // Any other device announcing at this address means it is not ours.
        val foreign = sightings.filter { sighting -> ours.none { it.equals(sighting.serial, ignoreCase = true) } }
        if (foreign.isNotEmpty()) {
            Log.d(TAG, "mDNS sees ${foreign.joinToString { it.serial }} at $ip, which is not ours")
            return false
        }

        // A recent sighting of our own device confirms it.
        val freshest = sightings.minByOrNull { it.ageMs }?.takeIf { it.ageMs <= FRESH_SIGHTING_MS }
        if (freshest != null) {
            Log.d(TAG, "mDNS resolved ${freshest.serial} at $ip ${freshest.ageMs / 1000}s ago, which is ours")
            return true
        }

        val knownIds = listOf(portalId, registry.portalIdFor(serial))
            .filter(String::isNotEmpty)
        if (knownIds.isNotEmpty()) {
            val confirmed = portalIdOverHttp(ip)
            if (confirmed != null) {
                val matches = knownIds.any { it.equals(confirmed, ignoreCase = true) }
                Log.d(TAG, "$ip says its portal id is $confirmed, ${if (matches) "which is ours" else "which is not ours"}")
                return matches
            }
        }

        // Without a portal id there is nothing to search for over SSDP.
        if (portalId.isEmpty()) {
            val heard = sightings.takeIf { it.isNotEmpty() }
                ?.joinToString { "${it.serial}, ${it.ageMs / 1000}s ago" }
                ?: "nothing"
            Log.d(TAG, "mDNS at $ip announces $heard")
            return sightings.isNotEmpty()
        }

        if (!ssdpAllowedNow()) return false
        val device = SsdpDiscovery.findByPortalId(portalId)
        val present = device != null && device.ipAddress == ip
        Log.d(TAG, "SSDP looked for $portalId at $ip: ${if (present) "found" else "not there"}")
        return present
    }

    suspend fun portalIdOverHttp(ip: String): String? = withContext(Dispatchers.IO) {
        runCatching {
            val url = URL("http://$ip/gux/connectivity-status")
            val connection = url.openConnection() as HttpURLConnection
            try {
                connection.connectTimeout = PROBE_TIMEOUT_MS
                connection.readTimeout = PROBE_TIMEOUT_MS
                connection.requestMethod = "GET"
                if (connection.responseCode != HttpURLConnection.HTTP_OK) return@runCatching null
                connection.inputStream.use { body ->
                    PORTAL_ID_FORM.find(body.bufferedReader().readText())?.value
                }
            } finally {
                connection.disconnect()
            }
        }.getOrNull()
    }

    private fun fingerprintOf(certificate: X509Certificate): String? = runCatching {
        MessageDigest.getInstance("SHA-256")
            .digest(certificate.encoded)
            .joinToString(separator = "") { "%02x".format(it) }
    }.getOrNull()

    internal fun serverCertificate(connection: HttpsURLConnection): X509Certificate? =
        runCatching { connection.serverCertificates.firstOrNull() as? X509Certificate }.getOrNull()

    /**
     * Accepts any server certificate: a GX presents a self-signed one, which
     * is checked by [isPairedGx] instead.
     */
    internal fun permissiveSocketFactory(): SSLSocketFactory {
        permissiveFactory?.let { return it }
        val trustEverything = object : X509TrustManager {
            override fun checkClientTrusted(chain: Array<X509Certificate>?, authType: String?) = Unit

            override fun checkServerTrusted(chain: Array<X509Certificate>?, authType: String?) = Unit

            override fun getAcceptedIssuers(): Array<X509Certificate> = emptyArray()
        }
        val sslContext = SSLContext.getInstance("TLS")
        sslContext.init(null, arrayOf<TrustManager>(trustEverything), SecureRandom())
        return sslContext.socketFactory.also { permissiveFactory = it }
    }
}
