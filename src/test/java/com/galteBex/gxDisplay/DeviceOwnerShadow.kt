package com.galteBex.gxDisplay

import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.provider.Settings
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowDevicePolicyManager

/** Android's part of the DevicePolicyManager calls a device owner makes that Robolectric does nothing for. */
@Implements(DevicePolicyManager::class)
class DeviceOwnerShadow : ShadowDevicePolicyManager() {
    var keyguardDisabled = false
    var statusBarDisabled = false
    var wipeDeviceCalls = 0

    /** A device owner writes Settings.System. */
    @Implementation
    protected fun setSystemSetting(admin: ComponentName, setting: String, value: String) {
        Settings.System.putString(RuntimeEnvironment.getApplication().contentResolver, setting, value)
    }

    @Implementation
    protected fun setKeyguardDisabled(admin: ComponentName, disabled: Boolean): Boolean {
        keyguardDisabled = disabled
        return true
    }

    /** Android 14's wipe of the whole device by its owner (Robolectric counts only wipeData). */
    @Implementation(minSdk = 34)
    protected fun wipeDevice(flags: Int) {
        wipeDeviceCalls++
    }

    @Implementation
    protected fun setStatusBarDisabled(admin: ComponentName, disabled: Boolean): Boolean {
        statusBarDisabled = disabled
        return true
    }
}
