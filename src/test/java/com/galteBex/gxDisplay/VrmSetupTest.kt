/*
 * Drives VrmSetupActivity through its Compose screens under Robolectric against a VrmStub server,
 * and checks what the activity leaves in VrmStore. Setup installs AndroidKeyStoreStandIn before
 * creating the store, then maps the app's hosts to the server; teardown clears the mapping and
 * closes the server. The helpers wait up to 15 seconds for a text, tap nodes by text through their
 * click action, and type into the single text field. The tests cover web sign-in, access-token
 * entry, the pick list, the summary screen and sign-out.
 */
package com.galteBex.gxDisplay

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.vrm.AndroidKeyStoreStandIn
import stubs.vrm.VrmStub
import java.net.InetAddress
import java.net.ServerSocket

@RunWith(RobolectricTestRunner::class)
class VrmSetupTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private lateinit var vrm: VrmStub
    private lateinit var store: VrmStore

    @Before
    fun start() {
        // Installed before VrmStore is made, since the store keeps its key in the
        // "AndroidKeyStore" keystore, as VrmStoreTest shows.
        AndroidKeyStoreStandIn.install()
        vrm = VrmStub.start(0)
        System.setProperty("gxdisplay.hosts", vrm.hosts())
        store = VrmStore(ApplicationProvider.getApplicationContext())
    }

    @After
    fun stop() {
        System.clearProperty("gxdisplay.hosts")
        vrm.close()
    }

    private fun open() = ActivityScenario.launch(VrmSetupActivity::class.java)

    private fun shown(text: String) =
        compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()

    /**
     * waitUntil throws once 15 seconds pass without a match, failing the test at that point.
     */
    private fun waitFor(text: String) = compose.waitUntil(15_000) { shown(text) }

    private fun click(text: String) {
        // Waits first because the screen changes only after network calls finish; onNodeWithText
        // then needs exactly one node whose text equals the label in full.
        waitFor(text)
        compose.onNodeWithText(text).performSemanticsAction(SemanticsActions.OnClick)
    }

    private fun useToken(token: String) {
        // Assumes one text field on screen; onNode throws if it finds none or several.
        compose.onNode(hasSetTextAction()).performTextReplacement(token)
        click("USE ACCESS TOKEN")
    }

    @Test
    fun signInWithVrmShowsTheLoginPageAndPairsTheMatchingInstallation() {
        // Boat Shed's portal id is stored beforehand, so after sign-in that installation is paired
        // without a tap.
        store.portalId = "c0ffee0d3e4f"
        // A login page that does not answer: the web view stays up until CANCEL.
        ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { silent ->
            System.setProperty("gxdisplay.hosts", "vrm.galtebex.com=http://127.0.0.1:${silent.localPort}")
            open()
            click("SIGN IN WITH VRM")
            click("CANCEL")
            // Matched in upper case as the button label shows it; seeing it means the token form
            // is back after CANCEL.
            waitFor("Or use an access token".uppercase())
        }
        // The hosts go back to VrmStub after use has closed the silent socket, so the second
        // sign-in in the same activity reaches the server.
        System.setProperty("gxdisplay.hosts", vrm.hosts())
        click("SIGN IN WITH VRM")
        waitFor("Paired with Boat Shed")
        assertTrue(store.isConfigured())
        assertEquals("sam@example.org", store.accountName)
        // The serial comes from the paired installation: Boat Shed's is HQ2302FGHIJ.
        assertEquals("HQ2302FGHIJ", store.machineSerial())
    }

    @Test
    fun useAccessTokenIgnoresABlankFieldRejectsAWrongTokenAndSignsInWithAValidOne() {
        // With only this serial stored, a valid token later pairs Harbour Cottage (70101), whose
        // serial it is.
        store.setMachineSerial("HQ2301ABCDE")
        open()
        useToken("   ")
        // Lets any reaction to the blank entry settle, so the check below shows that none started,
        // not merely that none had started yet.
        compose.waitForIdle()
        assertFalse(shown("Checking the token") || shown("Authentication failed"))
        useToken("not-a-token")
        waitFor("Authentication failed: invalid or expired token")
        // A rejected token leaves nothing saved: no access token and an empty user id.
        assertNull(store.accessToken())
        assertEquals("", store.idUser)
        useToken(vrm.issueAccessToken("sam@example.org"))
        waitFor("Paired with Harbour Cottage")
        assertEquals("22001", store.idUser)
        assertEquals("70101", store.idSite)
    }

    @Test
    fun pickListSaysWhenAnAccountHasNoInstallationsAndPairsTheTappedOne() {
        // use closes the first scenario before the second launch, so the text field found next
        // belongs to the new activity.
        open().use {
            useToken(vrm.issueAccessToken("robin@example.org"))
            waitFor("This account has no installations.")
        }
        open()
        useToken(vrm.issueAccessToken("sam@example.org"))
        waitFor("Harbour Cottage")
        click("Boat Shed")
        waitFor("Paired with Boat Shed")
        assertEquals("70102", store.idSite)
        // The portal id and serial are filled in from the tapped installation.
        assertEquals("c0ffee0d3e4f", store.portalId)
        assertEquals("HQ2302FGHIJ", store.machineSerial())
    }

    @Test
    fun summaryTestsTheConnectionSwitchesFallbackShowsIdentifiersAndChangesInstallation() {
        // A token, user id and installation are stored before launch, so the activity opens on its
        // summary.
        store.saveAccessToken(vrm.issueAccessToken("sam@example.org"))
        store.idUser = "22001"
        store.saveInstallation(VrmInstallation("70101", "Harbour Cottage", "c0ffee0a1b2c"))
        open()
        click("TEST VRM CONNECTION")
        waitFor("VRM is reachable, session token valid for ")
        // Either 29 or 30 is accepted, since the minutes shown depend on how much time has passed
        // since the token was issued.
        assertTrue(shown("valid for 29 min") || shown("valid for 30 min"))
        // The screen has one toggleable node, the fallback switch; one tap must leave
        // fallbackEnabled false.
        compose.onNode(isToggleable()).performSemanticsAction(SemanticsActions.OnClick)
        assertFalse(store.fallbackEnabled)
        click("Identifiers")
        waitFor("70101")
        // No machine serial was stored in this test, so the serial is expected to read "unknown,
        // VRM only".
        assertTrue(shown("c0ffee0a1b2c") && shown("unknown, VRM only"))
        click("Change installation")
        waitFor("Boat Shed")
    }

    @Test
    fun signOutRevokesTheTokenCreatedAtSignIn() {
        store.portalId = "c0ffee0a1b2c"
        open()
        click("SIGN IN WITH VRM")
        waitFor("Paired with Harbour Cottage")
        // Kept so the same token can be tried again after sign-out.
        val token = store.accessToken()!!
        click("Sign out of VRM")
        waitFor("VRM account removed")
        assertNull(store.accessToken())
        assertEquals("", store.accountName)
        // The saved copy is gone and the server now rejects the token with 401, so sign-out
        // revoked it at VRM too, not only on the device.
        val revoked = assertThrows(VrmApiException::class.java) { VrmApi.me(VrmAuth.AccessToken(token)) }
        assertEquals(401, revoked.statusCode)
    }
}
