package com.galteBex.gxDisplay

import android.app.Activity
import android.app.admin.DevicePolicyManager
import android.content.Intent
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ProvisioningTest {
    @Test
    fun getProvisioningModeAnswersFullyManaged() {
        val intent = Intent(DevicePolicyManager.ACTION_GET_PROVISIONING_MODE)
        val activity = Robolectric.buildActivity(GetProvisioningModeActivity::class.java, intent).setup().get()
        val shadow = shadowOf(activity)
        assertEquals(Activity.RESULT_OK, shadow.resultCode)
        assertEquals(DevicePolicyManager.PROVISIONING_MODE_FULLY_MANAGED_DEVICE,
            shadow.resultIntent.getIntExtra(DevicePolicyManager.EXTRA_PROVISIONING_MODE, -1))
    }
}
