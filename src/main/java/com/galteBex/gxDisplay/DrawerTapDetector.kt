package com.galteBex.gxDisplay

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.input.pointer.PointerInputScope

internal class DrawerTapDetector(
    private val onCloseDrawer: () -> Unit
) : suspend (PointerInputScope) -> Unit {
    /**
     * Closes the drawer on a completed tap at any position.
     */
    override suspend fun invoke(p1: PointerInputScope) {
        p1.detectTapGestures(
            onTap = DrawerTapClose(onCloseDrawer)
        )
    }
}
