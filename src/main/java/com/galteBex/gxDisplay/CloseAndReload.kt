/*
 * Click callback that closes the drawer and then reloads the web content.
 */
package com.galteBex.gxDisplay

internal class CloseAndReload(
    private val onCloseDrawer: () -> Unit,
    private val onReloadWeb: () -> Unit
) : () -> Unit {
    override fun invoke() {
        onCloseDrawer()
        onReloadWeb()
    }
}
