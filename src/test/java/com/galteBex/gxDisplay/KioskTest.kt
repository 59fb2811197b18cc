/*
 * Tests KioskHelper called directly on the Robolectric application, plus WakeUpForegroundService
 * started on its own, without MainActivity. They cover the device-owner policies and permissions,
 * replacing saved networks with a suggestion for the provisioned one, re-enabling saved networks,
 * and the order and forcing of Wi-Fi recovery candidates. The WifiManager shadow is the shared
 * state: saved() adds configurations and returns their ids, and associated() marks the current
 * connection as complete.
 */
package com.galteBex.gxDisplay

import android.Manifest
import android.app.admin.DevicePolicyManager
import android.app.admin.SystemUpdatePolicy
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.net.wifi.SupplicantState
import android.net.wifi.WifiConfiguration
import android.net.wifi.WifiManager
import android.os.UserManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadow.api.Shadow
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowWifiInfo

/** What KioskHelper and the foreground service do for the jobs MainActivity runs as a kiosk. */
@RunWith(RobolectricTestRunner::class)
class KioskTest {
    private val app = RuntimeEnvironment.getApplication()
    private val wm = app.getSystemService(Context.WIFI_SERVICE) as WifiManager
    /**
     * JUnit makes a new test instance per test, so each test gets its own helper over the same
     * application.
     */
    private val kiosk = KioskHelper(app)

    private fun saved(ssid: String) = wm.addNetwork(WifiConfiguration().apply { SSID = "\"$ssid\"" })

    /** Android associates with the network that reconnect() joined. */
    private fun associated() = shadowOf(wm).setConnectionInfo(wm.connectionInfo.also {
        (Shadow.extract(it) as ShadowWifiInfo).setSupplicantState(SupplicantState.COMPLETED)
    })

    @Test
    fun wakeUpServiceRunsInForegroundWithNotification() {
        // startCommand(0, 1) passes flags 0 and start id 1 after create, which is where the
        // service goes to the foreground.
        val service = Robolectric.buildService(WakeUpForegroundService::class.java, Intent()).create().startCommand(0, 1).get()
        val shadow = shadowOf(service)
        // The notification id must be 1 and the title is read from the standard "android.title"
        // extra.
        assertEquals(1, shadow.lastForegroundNotificationId)
        assertEquals(ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE, service.foregroundServiceType)
        assertEquals("GX display", shadow.lastForegroundNotification.extras.getString("android.title"))
    }

    @Test
    fun deviceOwnerPoliciesGrantPermissionsAndRestrict() {
        val dpm = app.getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager
        val admin = DeviceOwnerReceiver.getComponentName(app)
        // The app is made device owner first and Wi-Fi is switched off, so the final assertion
        // shows setPermisions turned Wi-Fi back on.
        shadowOf(dpm).setDeviceOwner(admin)
        wm.isWifiEnabled = false
        kiosk.setPermisions()
        assertEquals(DevicePolicyManager.PERMISSION_GRANT_STATE_GRANTED,
            dpm.getPermissionGrantState(admin, app.packageName, Manifest.permission.ACCESS_FINE_LOCATION))
        val um = app.getSystemService(Context.USER_SERVICE) as UserManager
        assertTrue(um.hasUserRestriction(UserManager.DISALLOW_ADD_USER))
        // Adding users is blocked, but Wi-Fi configuration stays allowed.
        assertFalse(um.hasUserRestriction(UserManager.DISALLOW_CONFIG_WIFI))
        val policy = dpm.systemUpdatePolicy!!
        assertEquals(SystemUpdatePolicy.TYPE_INSTALL_WINDOWED, policy.policyType)
        // Install window times are minutes after midnight, so 0 to 120 is a window from midnight
        // to 2 a.m.
        assertEquals(0 to 120, policy.installWindowStart to policy.installWindowEnd)
        assertTrue(wm.isWifiEnabled)
    }

    @Test
    fun firstStartForgetsOtherNetworkAndSuggestsProvisionedOne() {
        // The Wi-Fi permissions are granted first; then Cafe is saved, enabled and joined, and
        // afterwards no saved configuration may remain, only the single suggestion.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_WIFI_STATE, Manifest.permission.CHANGE_WIFI_STATE)
        wm.enableNetwork(saved("Cafe"), true)
        wm.reconnect()
        kiosk.connectToCerboWifi("GX-LAN", "secret123")
        assertTrue(wm.configuredNetworks.isEmpty())
        val suggestion = wm.networkSuggestions.single()
        assertEquals("GX-LAN" to "secret123", suggestion.ssid to suggestion.passphrase)
    }

    @Test
    fun wifiLostTurnsWifiOnAndEnablesEverySavedNetwork() {
        val ids = listOf(saved("Home"), saved("GX-LAN"))
        wm.isWifiEnabled = false
        // Returns true, and the last enableNetwork call had disableOthers false, so every network
        // was enabled without any one being forced.
        assertTrue(kiosk.enableAllSavedNetworks())
        assertTrue(wm.isWifiEnabled)
        assertTrue(ids.all { shadowOf(wm).isNetworkEnabled(it) })
        assertFalse(shadowOf(wm).lastEnabledNetwork.second)
    }

    @Test
    fun wifiRecoveryTriesLastGoodThenProvisionedFirst() {
        val home = saved("Home")
        val gx = saved("GX-LAN")
        val cafe = saved("Cafe")
        // The last good SSID is given quoted and the provisioned one bare; both match. Trace: Cafe
        // (last good) first, GX-LAN (provisioned) second, then the remaining Home.
        val candidates = kiosk.getSavedWifiNetworks("\"Cafe\"", "GX-LAN")
        assertEquals(listOf(cafe, gx, home), candidates.map { it.networkId })
        // No connection info is COMPLETED yet, so nothing is associated.
        assertFalse(kiosk.isWifiAssociated())
        // candidates[1] is GX-LAN; forcing it enables it with disableOthers true, which the last
        // assertion reads back.
        assertTrue(kiosk.forceSavedWifiNetwork(candidates[1]))
        associated()
        assertTrue(kiosk.isWifiAssociated())
        // The SSID comes back without the quotes WifiConfiguration stores.
        assertEquals("GX-LAN", kiosk.getConnectedWifiSsid())
        assertEquals(gx to true, shadowOf(wm).lastEnabledNetwork.let { it.first to it.second })
    }
}
