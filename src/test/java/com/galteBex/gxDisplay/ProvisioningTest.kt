/*
 * Tests the three provisioning entry points: GetProvisioningModeActivity for choosing the mode,
 * FinalizeActivity for the policy-compliance step, and the provisioning-complete broadcast to
 * DeviceOwnerReceiver. provisioned() makes the app device owner, stores values from an earlier
 * provisioning and returns the admin extras bundle. assertStoredAndHome() checks how the extras
 * were merged into "DeviceOwnerPrefs" and that MainActivity became the persistent home activity.
 */
package com.galteBex.gxDisplay

import android.app.Activity
import android.app.admin.DeviceAdminReceiver
import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Looper
import android.os.PersistableBundle
import android.provider.Settings
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
class ProvisioningTest {
    private val app = RuntimeEnvironment.getApplication()
    private val prefs = app.getSharedPreferences("DeviceOwnerPrefs", Context.MODE_PRIVATE)

    /** Provisioning made the app device owner; a value from an earlier provisioning is stored. */
    private fun provisioned(): PersistableBundle {
        shadowOf(app.getSystemService(DevicePolicyManager::class.java)).setDeviceOwner(DeviceOwnerReceiver.getComponentName(app))
        // These earlier values test the merge: the bundle has no cerboSERIAL and an empty
        // password, and afterwards both old values must still be stored.
        prefs.edit().putString("cerboSERIAL", "HQ0001").putString("cerboWifiPassword", "old-pass").apply()
        return PersistableBundle().apply {
            putString("cerboURL", "https://10.77.0.2/gui-v2/")
            putString("cerboIP", "10.77.0.2")
            putString("cerboWifiSSID", "GX-LAN")
            putString("cerboWifiPassword", "")
        }
    }

    private fun assertStoredAndHome() {
        // prefs.all must equal exactly these five entries. Trace: URL, IP and SSID come from the
        // bundle, HQ0001 stays because the bundle lacks the key, and old-pass stays because the
        // bundle's empty password does not overwrite it.
        assertEquals(mapOf("cerboURL" to "https://10.77.0.2/gui-v2/", "cerboIP" to "10.77.0.2", "cerboSERIAL" to "HQ0001",
            "cerboWifiSSID" to "GX-LAN", "cerboWifiPassword" to "old-pass"), prefs.all)
        val filters = ArrayList<IntentFilter>()
        val activities = ArrayList<ComponentName>()
        // Fills both lists with this package's persistent preferred activities; the first entry
        // must be MainActivity for MAIN with HOME.
        shadowOf(app.packageManager).getPersistentPreferredActivities(filters, activities, app.packageName)
        assertEquals(ComponentName(app, MainActivity::class.java), activities.first())
        assertTrue(filters.first().hasAction(Intent.ACTION_MAIN) && filters.first().hasCategory(Intent.CATEGORY_HOME))
    }

    @Test
    fun getProvisioningModeShowsTheAgreementAndItsButtonAnswersFullyManaged() {
        val intent = Intent(DevicePolicyManager.ACTION_GET_PROVISIONING_MODE)
        val activity = Robolectric.buildActivity(GetProvisioningModeActivity::class.java, intent).setup().get()
        // The activity waits for the button instead of answering at once.
        assertFalse(activity.isFinishing)
        assertTrue(StartApp.click("Proceed to Provisioning"))
        assertTrue(activity.isFinishing)
        val shadow = shadowOf(activity)
        assertEquals(Activity.RESULT_OK, shadow.resultCode)
        // -1 as the default makes a missing extra fail the assertion.
        assertEquals(DevicePolicyManager.PROVISIONING_MODE_FULLY_MANAGED_DEVICE,
            shadow.resultIntent.getIntExtra(DevicePolicyManager.EXTRA_PROVISIONING_MODE, -1))
    }

    @Test
    @Config(shadows = [DeviceOwnerShadow::class])
    fun policyComplianceStoresExtrasSetsHomeAndDisplay() {
        val intent = Intent(DevicePolicyManager.ACTION_ADMIN_POLICY_COMPLIANCE)
            .putExtra(DevicePolicyManager.EXTRA_PROVISIONING_ADMIN_EXTRAS_BUNDLE, provisioned())
        val activity = Robolectric.buildActivity(FinalizeActivity::class.java, intent).setup().get()
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        assertTrue(activity.isFinishing)
        assertStoredAndHome()
        // Compliance also sets a five-minute screen timeout and automatic brightness.
        assertEquals(300000, Settings.System.getInt(app.contentResolver, Settings.System.SCREEN_OFF_TIMEOUT))
        assertEquals(Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC,
            Settings.System.getInt(app.contentResolver, Settings.System.SCREEN_BRIGHTNESS_MODE))
    }

    @Test
    fun provisioningCompleteStoresExtrasAndMakesAppHome() {
        // The explicit component delivers the broadcast to DeviceOwnerReceiver; idling the main
        // looper runs its onReceive before the checks.
        app.sendBroadcast(Intent(DeviceAdminReceiver.ACTION_PROFILE_PROVISIONING_COMPLETE)
            .setComponent(DeviceOwnerReceiver.getComponentName(app))
            .putExtra(DevicePolicyManager.EXTRA_PROVISIONING_ADMIN_EXTRAS_BUNDLE, provisioned()))
        shadowOf(Looper.getMainLooper()).idle()
        assertStoredAndHome()
    }
}
