package com.galteBex.gxDisplay

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.os.Looper
import android.util.Base64
import com.galteBex.gxDisplay.ui.theme.ThemeMode
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.job
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.mozilla.geckoview.GeckoSession
import org.mozilla.geckoview.GeckoView
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import stubs.gxdevice.GxDevice
import stubs.vrm.AndroidKeyStoreStandIn

@RunWith(RobolectricTestRunner::class)
class ConnectionManagerTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    private val prefs = context.getSharedPreferences("DeviceOwnerPrefs", Context.MODE_PRIVATE)
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    private val loads = mutableListOf<String>()
    private val devices = mutableListOf<GxDevice>()
    private var vrm: HttpServer? = null
    private var vrmJwt = ""

    /** A loopback /24 of its own, so that runs on one machine at the same time do not meet. */
    private val net = "127.${(1..254).random()}.${(0..255).random()}"

    @After
    fun tearDown() {
        scope.cancel()
        devices.forEach { it.stop() }
        vrm?.stop(0)
        System.clearProperty("gxdisplay.hosts")
    }

    /** Built with the callback MainActivity passes for loading; the others keep their defaults. */
    private fun manager() = ConnectionManager(context, scope, loadUrl = { loads += it })

    private fun gx(ip: String, cert: String, portalId: String = "c0619ab00001") =
        GxDevice.start(ip, "HQ0000TEST1", portalId, cert).also { devices += it }

    private fun stop(device: GxDevice) {
        device.stop()
        devices -= device
    }

    private fun storeGx(ip: String) =
        prefs.edit().putString("cerboIP", ip).putString("cerboSERIAL", "HQ0000TEST1").apply()

    /** Runs [action] (one step of the poll loop) and waits until everything it started is done. */
    private fun settle(action: () -> Unit) {
        action()
        repeat(1000) {
            shadowOf(Looper.getMainLooper()).idle()
            if (scope.coroutineContext.job.children.none { it.isActive }) return
            Thread.sleep(5)
        }
        fail("the connection check did not finish")
    }

    private fun jwt(exp: Long?): String {
        fun part(s: String) = Base64.encodeToString(s.toByteArray(), Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)
        return part("""{"alg":"none"}""") + "." + part(if (exp == null) "{}" else """{"exp":$exp}""") + ".sig"
    }

    /** A signed-in VRM account on site 1234, its API and console pointed at a handler on loopback. */
    private fun signInToVrm(): String {
        AndroidKeyStoreStandIn.install()
        VrmStore(context).apply { saveAccessToken("test-access-token"); idSite = "1234" }
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/v2/auth/jwt-from-access-token") { ex ->
            val body = """{"token":"$vrmJwt"}""".toByteArray()
            ex.sendResponseHeaders(200, body.size.toLong())
            ex.responseBody.use { it.write(body) }
        }
        server.start()
        vrm = server
        val base = "http://127.0.0.1:${server.address.port}"
        System.setProperty("gxdisplay.hosts", "vrmapi.galtebex.com=$base,vrm.galtebex.com=$base")
        return base
    }

    @Test
    fun storedAddressIsProbedPinnedAndLoadedWithColourSchemeAndPin() {
        gx("$net.2", "GX A")
        storeGx("$net.2")
        ThemeMode.store(context, ThemeMode.Dark)
        val cm = manager()
        settle(cm::checkNow)
        val pin = prefs.getString("cerboCERT", "")!!
        assertTrue(pin, pin.matches(Regex("[0-9a-f]{64}")))
        assertEquals(listOf("https://$net.2/gui-v2/?fullscreen&colorScheme=dark#gxid=$pin"), loads)
    }

    @Test
    fun lostGxFallsBackToVrmAfterThreeFailedProbesAndReturnsOnOneAnswer() {
        val base = signInToVrm()
        vrmJwt = jwt(System.currentTimeMillis() / 1000 + 3600)
        val device = gx("$net.3", "GX A")
        storeGx("$net.3")
        val cm = manager()
        settle(cm::checkNow)
        val local = "https://$net.3/gui-v2/?fullscreen#gxid=" + prefs.getString("cerboCERT", "")
        assertEquals(listOf(local), loads)

        stop(device)
        repeat(2) { settle(cm::checkNow) }
        assertEquals(ConnectionMode.LOCAL, cm.mode.value)
        settle(cm::checkNow)
        assertEquals(ConnectionMode.VRM, cm.mode.value)
        assertEquals("$base/installation/1234/remote-console?guiv=2#gxjwt=$vrmJwt", loads.last())
        assertTrue(ShadowLog.getLogs().none { vrmJwt in it.msg })

        gx("$net.3", "GX A")
        settle(cm::checkNow)
        assertEquals(ConnectionMode.LOCAL, cm.mode.value)
        assertEquals(local, loads.last())
    }

    @Test
    fun withTheFallbackOffOrVrmNotSignedInTheScreenStaysLocal() {
        storeGx("$net.4")
        val cm = manager()
        repeat(4) { settle(cm::checkNow) }
        signInToVrm()
        VrmStore(context).fallbackEnabled = false
        repeat(4) { settle(cm::checkNow) }
        assertEquals(ConnectionMode.LOCAL, cm.mode.value)
        assertEquals(emptyList<String>(), loads)
    }

    @Test
    fun anotherCertificateIsRefusedUntilThePortalIdConfirmsIt() {
        VrmStore(context).portalId = "c0619ab00001"
        storeGx("$net.5")
        val first = gx("$net.5", "GX A")
        val cm = manager()
        settle(cm::checkNow)
        val pinned = prefs.getString("cerboCERT", "")!!

        stop(first)
        val other = gx("$net.5", "GX B", portalId = "c0619ab00002")
        settle(cm::checkNow)
        assertEquals(pinned, prefs.getString("cerboCERT", ""))
        assertEquals(1, loads.size)

        stop(other)
        gx("$net.5", "GX B", portalId = "c0619ab00001")
        settle(cm::checkNow)
        val repinned = prefs.getString("cerboCERT", "")!!
        assertNotEquals(pinned, repinned)
        assertTrue(repinned.matches(Regex("[0-9a-f]{64}")))
    }

    @Test
    fun thePortalIdIsLearntOverHttp() {
        gx("$net.6", "GX A", portalId = "c0619ab0000f")
        assertEquals("c0619ab0000f", runBlocking { manager().portalIdOverHttp("$net.6") })
    }

    @Test
    fun aLoadErrorShowsTheErrorPageWithTheMatchingTitle() {
        val runtime = GeckoSingleton.get(context)
        val session = GeckoSingleton.getOrCreateSession()
        var stopped: Boolean? = null
        session.navigationDelegate = NextPlusNavigationDelegate(context)
        session.progressDelegate = object : GeckoSession.ProgressDelegate {
            override fun onPageStop(session: GeckoSession, success: Boolean) { stopped = success }
        }
        session.open(runtime)
        val view = GeckoView(context).apply { setSession(session) }
        session.loadUri("https://$net.7/gui-v2/?fullscreen&lang=en")
        repeat(1000) { if (stopped == null) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(5) } }
        assertEquals(false, stopped)

        val canvas = Canvas(Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888))
        view.draw(canvas)
        val shown = shadowOf(canvas)
        val address = shown.getDrawnTextEvent(0).text.toString()
        assertTrue(address, address.startsWith("resource://android/assets/errorPages/error_page_js.html?"))
        assertEquals("Connection Refused", Uri.parse(address).getQueryParameter("title"))
        // The failed address stays inside the tech-info value, whatever its query holds.
        assertEquals("bad_cert_tech_infohttps://$net.7/gui-v2/?fullscreen&lang=en", Uri.parse(address).getQueryParameter("badCertTechInfo"))
        assertEquals("Error", shown.getDrawnTextEvent(1).text.toString())
        GeckoSingleton.dismissSession()
    }

    @Test
    fun vrmTokenIsRenewedTwoMinutesBeforeItsExpiry() {
        signInToVrm()
        vrmJwt = jwt(System.currentTimeMillis() / 1000 + 130)
        val cm = manager()
        repeat(2) { settle(cm::checkNow) }
        assertEquals(1, loads.size)

        vrmJwt = jwt(System.currentTimeMillis() / 1000 + 110)
        settle(cm::reloadCurrent)
        settle(cm::checkNow)
        assertEquals(3, loads.size)
        assertTrue(loads.last().endsWith("#gxjwt=$vrmJwt"))
    }

    @Test
    fun jwtExpiryIsReadFromExpAndIsZeroWithoutOne() {
        assertEquals(1_700_000_000_000L, ConnectionManager.jwtExpiryMs(jwt(1_700_000_000L)))
        assertEquals(0L, ConnectionManager.jwtExpiryMs(jwt(null)))
        assertEquals(0L, ConnectionManager.jwtExpiryMs("not a token"))
    }

    @Test
    fun redactedUrlHidesTheSessionTokenOnly() {
        assertEquals("https://h/x#gxjwt=<redacted>", redactedUrl("https://h/x#gxjwt=a.b.c&more"))
        assertEquals("https://h/gui-v2/#gxid=ab", redactedUrl("https://h/gui-v2/#gxid=ab"))
        assertEquals("", redactedUrl(null))
    }
}
