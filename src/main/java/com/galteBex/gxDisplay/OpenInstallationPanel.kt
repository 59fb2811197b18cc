/*
 * Callback that sets the activity's flag that opens the installation panel.
 */
package com.galteBex.gxDisplay

internal class OpenInstallationPanel(private val activity: MainActivity) : () -> Unit {
    override fun invoke() {
        activity.installationPanelOpen.value = true
    }
}
