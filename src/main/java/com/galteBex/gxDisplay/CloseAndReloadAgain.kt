/*
 * Works the same as CloseAndReload: closes the drawer, then calls the reload function.
 */
package com.galteBex.gxDisplay

internal class CloseAndReloadAgain(
    private val onCloseDrawer: () -> Unit,
    private val onReloadWeb: () -> Unit
) : () -> Unit {
    override fun invoke() {
        onCloseDrawer()
        onReloadWeb()
    }
}
