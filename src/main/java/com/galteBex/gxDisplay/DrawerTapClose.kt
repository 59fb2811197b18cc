/*
 * Tap handler that ignores the tap position and only closes the drawer.
 */
package com.galteBex.gxDisplay

import androidx.compose.ui.geometry.Offset

internal class DrawerTapClose(
    private val onCloseDrawer: () -> Unit
) : (Offset) -> Unit {
    override fun invoke(position: Offset) {
        onCloseDrawer()
    }
}
