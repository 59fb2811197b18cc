/*
 * Suspends on pointer input and calls onClose for every tap detected.
 */
package com.galteBex.gxDisplay

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.input.pointer.PointerInputScope

suspend fun PointerInputScope.awaitInstallationSwitcherTap(onClose: () -> Unit) {
    detectTapGestures(onTap = { onClose() })
}
