/*
 * Suspending pointer-input block: detectTapGestures keeps watching taps in the given scope, and
 * each tap closes the drawer through DrawerTapClose.
 */
package com.galteBex.gxDisplay

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.input.pointer.PointerInputScope

internal class DrawerTapDetector(
    private val onCloseDrawer: () -> Unit
) : suspend (PointerInputScope) -> Unit {
    override suspend fun invoke(scope: PointerInputScope) {
        scope.detectTapGestures(
            onTap = DrawerTapClose(onCloseDrawer)
        )
    }
}
