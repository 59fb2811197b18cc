/*
 * Waits for taps with an empty handler, so a tap here runs no action.
 */
package com.galteBex.gxDisplay

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.input.pointer.PointerInputScope

suspend fun PointerInputScope.awaitInstallationSwitcherTapIgnored() {
    detectTapGestures(onTap = { })
}
