/*
 * Closes the drawer, then asks the KioskHelper to open the Android system settings.
 */
package com.galteBex.gxDisplay

internal class OpenAndroidSettings(
    private val onCloseDrawer: () -> Unit,
    private val kioskHelper: KioskHelper
) : () -> Unit {
    override fun invoke() {
        onCloseDrawer()
        kioskHelper.openAndroidSettings()
    }
}
