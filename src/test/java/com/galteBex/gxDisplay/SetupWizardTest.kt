/*
 * Robolectric tests of SetupWizard and of the activities it opens: the Wi-Fi wizard, device
 * selection, VRM pairing, PIN and auto-update. The screen is read through Compose semantics:
 * nodes() collects the unmerged semantics trees of the activity window and of each showing dialog,
 * and act() finds a node by its exact text and runs an accessibility action on it or on its
 * nearest ancestor that has one. Launching another activity is checked by clicking a button and
 * taking the next started intent; returning is simulated with receiveResult, followed by idle() so
 * the wizard can recompose. Location permission is granted before each test.
 */
package com.galteBex.gxDisplay

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.wifi.WifiManager
import android.net.wifi.WifiNetworkSuggestion
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.AccessibilityAction
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.SemanticsPropertyKey
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import dev.zalvetia.wifiwizard.WifiWizardActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowWifiInfo
import stubs.vrm.AndroidKeyStoreStandIn

@RunWith(RobolectricTestRunner::class)
class SetupWizardTest {

    /**
     * Getters, so each use asks the current Robolectric application.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    private val prefs get() = app.getSharedPreferences("DeviceOwnerPrefs", Context.MODE_PRIVATE)

    // With the permission granted, onResume registers the Wi-Fi callback and requests nothing.
    @Before
    fun grantLocation() = shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Depth-first search for the first view implementing ViewRootForTest, the root that Compose's
     * views expose for tests; returns null when there is none.
     */
    private fun composeRoot(v: View): ViewRootForTest? = v as? ViewRootForTest
        ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { composeRoot(g.getChildAt(it)) } }

    // The activity's window and every dialog window that is showing.
    private fun nodes(a: Activity): List<SemanticsNode> {
        // Flattens a semantics tree depth-first, parent before children. The unmerged tree keeps
        // each Text on its own node.
        fun all(n: SemanticsNode): List<SemanticsNode> = listOf(n) + n.children.flatMap { all(it) }
        val views = listOf(a.window.decorView) + ShadowDialog.getShownDialogs().filter { it.isShowing }.map { it.window!!.decorView }
        return views.mapNotNull { composeRoot(it) }.flatMap { all(it.semanticsOwner.unmergedRootSemanticsNode) }
    }

    /**
     * The Text property holds a list of AnnotatedString; a node without it adds nothing.
     */
    private fun texts(a: Activity) = nodes(a).flatMap { n -> n.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } }

    private fun hasText(a: Activity, part: String) = texts(a).any { part in it }

    // The node with this text, or its nearest ancestor, that carries the action.
    private fun <T : Function<Boolean>> act(a: Activity, text: String, key: SemanticsPropertyKey<AccessibilityAction<T>>): T {
        // Takes the first node whose text matches exactly and throws if there is none. It then
        // climbs to the nearest node with the action, and the !! fails if no ancestor has it.
        var n: SemanticsNode? = nodes(a).first { n -> n.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text == text } }
        while (n != null && n.config.getOrNull(key) == null) n = n.parent
        return n!!.config[key].action!!
    }

    /**
     * Idles after the action, so recomposition and posted work finish before the next check.
     */
    private fun click(a: Activity, text: String) { act(a, text, SemanticsActions.OnClick)(); idle() }

    private fun type(a: Activity, label: String, value: String) { act(a, label, SemanticsActions.SetText)(AnnotatedString(value)); idle() }

    /**
     * setup() runs create through resume, and the idle lets the first composition's posted work
     * run.
     */
    private fun wizard() = Robolectric.buildActivity(SetupWizard::class.java).setup().get().also { idle() }

    private fun startedFrom(a: Activity, text: String): Intent {
        click(a, text)
        // nextStartedActivity takes the intent off the shadow's queue, so each call sees only what
        // this click started.
        return shadowOf(a).nextStartedActivity
    }

    @Test
    fun wifiRowShowsConnectedNetworkOrNone() {
        val a = wizard()
        // Before any network callback there is no SSID text.
        assertFalse(hasText(a, "Current SSID"))
        val cm = a.getSystemService(ConnectivityManager::class.java)
        val network = ShadowNetwork.newInstance(7)
        // The capabilities carry TRANSPORT_WIFI, so the network passed to onAvailable is a Wi-Fi
        // one. Both quoted and bare SSID forms are accepted.
        shadowOf(cm).setNetworkCapabilities(network, ShadowNetworkCapabilities.newInstance()
            .also { shadowOf(it).addTransportType(NetworkCapabilities.TRANSPORT_WIFI) })
        shadowOf(a.getSystemService(Context.WIFI_SERVICE) as WifiManager)
            .setConnectionInfo(ShadowWifiInfo.newInstance().also { shadowOf(it).setSSID("HomeNet") })

        shadowOf(cm).networkCallbacks.single().onAvailable(network)
        idle()
        assertTrue(hasText(a, "(Current SSID: \"HomeNet\")") || hasText(a, "(Current SSID: HomeNet)"))

        // Android has no capabilities left for a network it lost.
        shadowOf(cm).setNetworkCapabilities(network, null)
        shadowOf(cm).networkCallbacks.single().onLost(network)
        idle()
        assertFalse(hasText(a, "Current SSID"))
    }

    @Test
    fun locationIsAskedOnceAndALaterGrantRegistersTheWifiCallback() {
        // With the permission denied, setup() makes one request, which is read back as asked.
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val c = Robolectric.buildActivity(SetupWizard::class.java).setup()
        val asked = shadowOf(c.get()).lastRequestedPermission
        val cm = app.getSystemService(ConnectivityManager::class.java)
        // Refused: the return from the request resumes the wizard, which asks no more.
        c.get().onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        c.pause().resume()
        // assertSame shows that no new request object was made on resume.
        assertSame(asked, shadowOf(c.get()).lastRequestedPermission)
        assertTrue(shadowOf(cm).networkCallbacks.isEmpty())
        // Granted in Android's settings later: the next resume registers the callback.
        grantLocation()
        c.pause().resume()
        assertEquals(1, shadowOf(cm).networkCallbacks.size)
    }

    private fun wifiWizard(name: String = "Shed"): Activity {
        // Goes from the wizard's Configure Wi-Fi button to WifiWizardActivity built from that
        // intent, fills in the name and password, and adds the network, leaving the wizard ready
        // for a Connect or Suggest click.
        val intent = startedFrom(wizard(), "Configure Wi-Fi")
        assertEquals(WifiWizardActivity::class.java.name, intent.component?.className)
        val w = Robolectric.buildActivity(WifiWizardActivity::class.java, intent).setup().get()
        idle()
        type(w, "Network name", name)
        type(w, "Password", "secret123")
        click(w, "ADD NETWORK")
        return w
    }

    private fun suggestions(): List<WifiNetworkSuggestion> =
        (app.getSystemService(Context.WIFI_SERVICE) as WifiManager).networkSuggestions

    @Test
    fun suggestGivesTheNetworkToWifiManagerAndClosingReturns() {
        val w = wifiWizard()
        click(w, "Suggest")
        // Exactly one suggestion holds the typed name and password.
        assertEquals("Shed" to "secret123", suggestions().single().let { it.ssid to it.passphrase })
        assertTrue(hasText(w, "Successfully suggested!"))
        click(w, "Confirm")
        assertTrue(w.isFinishing)
    }

    @Test
    fun connectAsksAndroidToAddTheNetwork() {
        val w = wifiWizard()
        val request = startedFrom(w, "Connect")
        assertEquals(Settings.ACTION_WIFI_ADD_NETWORKS, request.action)
        // The network list sent in the add-networks request equals what WifiManager now holds as
        // suggestions.
        assertEquals(suggestions(), request.getParcelableArrayListExtra(Settings.EXTRA_WIFI_NETWORK_LIST, WifiNetworkSuggestion::class.java))
        // One success entry in the result list gives the connected message.
        shadowOf(w).receiveResult(request, Activity.RESULT_OK, Intent().putIntegerArrayListExtra(
            Settings.EXTRA_WIFI_NETWORK_RESULT_LIST, arrayListOf(Settings.ADD_WIFI_RESULT_SUCCESS)))
        idle()
        assertTrue(hasText(w, "Successfully connected!"))
    }

    @Test
    fun refusalShowsFailedDialogWhichOpensWifiSettings() {
        val w = wifiWizard()
        // A canceled result with no data is treated as a refusal and shows the failed dialog.
        shadowOf(w).receiveResult(startedFrom(w, "Connect"), Activity.RESULT_CANCELED, null)
        idle()
        assertTrue(hasText(w, "Failed to connect using Wifi Wizard"))
        assertEquals(Settings.ACTION_WIFI_SETTINGS, startedFrom(w, "Connect via settings").action)
        click(w, "Cancel")
        assertTrue(w.isFinishing)
    }

    @Test
    fun emptyNetworkNameShowsTheFailedDialogForConnectAndSuggest() {
        // A fresh wizard for each button, since one failure leaves a dialog open.
        for (button in listOf("Connect", "Suggest")) {
            val w = wifiWizard(name = "")
            click(w, button)
            assertTrue(button, hasText(w, "Failed to connect using Wifi Wizard"))
        }
        // Neither button may leave a suggestion behind when the name is empty.
        assertTrue(suggestions().isEmpty())
    }

    @Test
    fun selectDeviceStoresAndShowsTheExplorersChoice() {
        val a = wizard()
        val intent = startedFrom(a, "Select Device")
        assertEquals(MdnsExplorer::class.java.name, intent.component?.className)
        // The explorer's result extras are stored as cerboIP and cerboSERIAL, and the device row
        // shows both.
        shadowOf(a).receiveResult(intent, Activity.RESULT_OK, Intent().putExtra("serialFilter", "HQ2207ABCDE")
            .putExtra("ipFilter", "10.77.0.2").putExtra("portalIdFilter", "c0619ab12345"))
        idle()
        assertEquals("10.77.0.2", prefs.getString("cerboIP", null))
        assertEquals("HQ2207ABCDE", prefs.getString("cerboSERIAL", null))
        assertTrue(hasText(a, "(Current Cerbo IP: 10.77.0.2, Serial: HQ2207ABCDE)"))
    }

    @Test
    fun vrmRowShowsThePairingOrTheHintOnReturn() {
        val a = wizard()
        val hint = "Show an installation through VRM when the GX is not on the local network"
        assertTrue(hasText(a, hint))
        val intent = startedFrom(a, "VRM account")
        assertEquals(VrmSetupActivity::class.java.name, intent.component?.className)
        AndroidKeyStoreStandIn.install()
        VrmStore(a).apply {
            saveAccessToken("token-1")
            idSite = "4711"
            siteName = "Boathouse"
            accountName = "anna@example.org"
        }
        shadowOf(a).receiveResult(intent, Activity.RESULT_OK, null)
        idle()
        assertTrue(hasText(a, "Paired with Boathouse as anna@example.org"))
    }

    @Test
    fun deviceRowShowsTheAddressThatVrmPairingLeft() {
        val a = wizard()
        shadowOf(a).receiveResult(startedFrom(a, "Select Device"), Activity.RESULT_OK, Intent()
            .putExtra("serialFilter", "").putExtra("ipFilter", "127.0.0.47").putExtra("portalIdFilter", ""))
        idle()
        assertTrue(hasText(a, "Current Cerbo IP: 127.0.0.47"))
        val intent = startedFrom(a, "VRM account")
        // What pairing with a site whose gateway serial VRM reports leaves: that serial, no address.
        VrmStore(a).apply { setMachineSerial("HQ2207ABCDE"); clearLocalAddress() }
        shadowOf(a).receiveResult(intent, Activity.RESULT_OK, null)
        idle()
        // Trace: clearLocalAddress empties the stored IP and the serial comes from VRM, so the row
        // shows an empty IP before the serial.
        assertTrue(texts(a).toString(), hasText(a, "(Current Cerbo IP: , Serial: HQ2207ABCDE)"))
    }

    @Test
    fun setPinStoresThePin() {
        val a = wizard()
        click(a, "Set PIN")
        type(a, "PIN", "2468")
        click(a, "SET PIN")
        // The typed PIN is stored and read back through PinManager, and the screen shows it.
        assertEquals("2468", PinManager(a).getPin())
        assertTrue("PIN set" in texts(a))
        assertTrue(hasText(a, "(PIN set: 2468)"))
    }

    @Test
    fun acceptStoresAutoUpdateAndReturns() {
        val a = wizard()
        // Clicks the first toggleable node once; after ACCEPT, auto-update must be off.
        nodes(a).first { it.config.getOrNull(SemanticsProperties.ToggleableState) != null }
            .config[SemanticsActions.OnClick].action!!()
        // Scrolls the list to item 5 so that ACCEPT is on screen before it is looked up.
        nodes(a).first { it.config.getOrNull(SemanticsActions.ScrollToIndex) != null }
            .config[SemanticsActions.ScrollToIndex].action!!(5)
        idle()
        // Nothing is recorded as asked until ACCEPT is clicked.
        assertFalse(AutoUpdate.hasBeenAsked(a))
        click(a, "ACCEPT")
        assertFalse(AutoUpdate.isEnabled(a))
        assertTrue(AutoUpdate.hasBeenAsked(a))
        assertEquals(Activity.RESULT_OK, shadowOf(a).resultCode)
        assertTrue(a.isFinishing)
    }
}
