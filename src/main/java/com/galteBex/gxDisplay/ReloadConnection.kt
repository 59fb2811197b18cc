/*
 * Callback that reloads whatever connection the activity's connection manager currently holds.
 */
package com.galteBex.gxDisplay

internal class ReloadConnection(private val activity: MainActivity) : () -> Unit {
    override fun invoke() {
        activity.connectionManager.reloadCurrent()
    }
}
