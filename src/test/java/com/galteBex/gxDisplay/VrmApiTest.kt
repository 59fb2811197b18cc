/*
 * Tests VrmApi and VrmLogin against a VrmStub server that each test starts fresh. The JVM-wide
 * "gxdisplay.hosts" property points the app's hosts at that server during the test and is cleared
 * afterwards. One test checks how failed calls become VrmApiException messages and status codes.
 * Another checks how matchInstallation picks a site from an account's installations, and the last
 * checks how VrmLogin.parseCallback reads the login redirect.
 */
package com.galteBex.gxDisplay

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.vrm.VrmStub

@RunWith(RobolectricTestRunner::class)
class VrmApiTest {
    private lateinit var vrm: VrmStub

    @Before
    fun start() {
        vrm = VrmStub.start(0)
        // System properties are shared by the whole JVM, so stop undoes this mapping; otherwise a
        // later test would still be sent to a server that is already closed.
        System.setProperty("gxdisplay.hosts", vrm.hosts())
    }

    @After
    fun stop() {
        System.clearProperty("gxdisplay.hosts")
        vrm.close()
    }

    /**
     * Returns the VrmApiException the call throws so its message and statusCode can be checked;
     * assertThrows fails the test if the call returns normally or throws another type.
     */
    private fun failure(call: () -> Unit) = assertThrows(VrmApiException::class.java) { call() }

    @Test
    fun errorMessagesAndNonJsonReplies() {
        // VRM's "errors" text and status.
        val wrong = failure { VrmApi.me(VrmAuth.AccessToken("wrong")) }
        assertEquals(401, wrong.statusCode)
        assertEquals("Authentication failed: invalid or expired token", wrong.message)
        // "errors" as an object: one entry per field.
        val auth = VrmAuth.AccessToken(vrm.issueAccessToken("sam@example.org"))
        // The bearer token is made from an access token through jwtFromAccessToken; an empty name
        // then has to come back as a field error written "field: text".
        val bearer = VrmAuth.Bearer(VrmApi.jwtFromAccessToken(auth))
        assertEquals("name: A name is required", failure { VrmApi.createAccessToken(bearer, "22001", "", 0) }.message)
        // A page that is not JSON: with a 2xx status, and with an error status.
        val base = "http://127.0.0.1:${vrm.port()}"
        // Installation 70101 exists, so mapping the API host onto its page gets a 2xx answer that
        // is not JSON.
        System.setProperty("gxdisplay.hosts", "vrmapi.galtebex.com=$base/installation/70101/remote-console?")
        assertEquals("VRM returned a non JSON response", failure { VrmApi.me(auth) }.message)
        // Installation 1 has no page, so the answer is a 404 that is not JSON, and the message
        // falls back to "HTTP " plus the status, here "HTTP 404".
        System.setProperty("gxdisplay.hosts", "vrmapi.galtebex.com=$base/installation/1/remote-console?")
        assertEquals("HTTP 404", failure { VrmApi.me(auth) }.message)
        // No answer at all: status 0.
        vrm.close()
        assertEquals(0, failure { VrmApi.me(auth) }.statusCode)
    }

    @Test
    fun installationMatchesByPortalIdThenGatewaySerial() {
        val auth = VrmAuth.AccessToken(vrm.issueAccessToken("sam@example.org"))
        // User 22001's installations come back in the server's order: Harbour Cottage (70101),
        // then Boat Shed (70102).
        val sites = VrmApi.installations(auth, "22001")
        assertEquals(listOf("Harbour Cottage", "Boat Shed"), sites.map { it.name })
        // The portal id is checked first, ignoring case and surrounding spaces: C0FFEE0D3E4F is
        // Boat Shed's, so 70102 wins although HQ2301ABCDE is Harbour Cottage's serial.
        assertEquals("70102", VrmApi.matchInstallation(auth, sites, " C0FFEE0D3E4F ", "HQ2301ABCDE")?.idSite)
        // With no portal id match the gateway serial decides, again ignoring case: hq2302fghij is
        // Boat Shed's.
        assertEquals("70102", VrmApi.matchInstallation(auth, sites, "c0ffee999999", "hq2302fghij")?.idSite)
        assertNull(VrmApi.matchInstallation(auth, sites, "c0ffee999999", "HQ0000XXXXX"))
        // An empty portal id and a null serial match nothing.
        assertNull(VrmApi.matchInstallation(auth, sites, "", null))
    }

    @Test
    fun loginCallbackParsing() {
        // "%40" is decoded, but "+" in the token is kept, so "a+b==" comes back unchanged rather
        // than with a space.
        assertEquals(
            VrmLogin.Callback("22001", "sam@example.org", "a+b=="),
            VrmLogin.parseCallback("victron-connect://vrm-login?idUser=22001&email=sam%40example.org&token=a+b=="),
        )
        // A repeated key keeps its last value; pieces without a key are skipped; e-mail is optional.
        assertEquals(
            VrmLogin.Callback("7", "", "t2"),
            VrmLogin.parseCallback("victron-connect://vrm-login?token=t1&&=x&idUser=7&token=t2"),
        )
        // A key present with an empty value counts as missing, as does a URL with no query or with
        // another scheme and host.
        assertNull(VrmLogin.parseCallback("victron-connect://vrm-login?idUser=7&token="))
        assertNull(VrmLogin.parseCallback("victron-connect://vrm-login"))
        assertNull(VrmLogin.parseCallback("https://vrm.galtebex.com/?idUser=7&token=t"))
    }
}
