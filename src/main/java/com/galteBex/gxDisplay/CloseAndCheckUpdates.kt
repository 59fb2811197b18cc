/*
 * Closes the drawer first, then runs the update check, as one no-argument click callback.
 */
package com.galteBex.gxDisplay

internal class CloseAndCheckUpdates(
    private val onCloseDrawer: () -> Unit,
    private val checkForUpdates: () -> Unit
) : () -> Unit {
    override fun invoke() {
        onCloseDrawer()
        checkForUpdates()
    }
}
