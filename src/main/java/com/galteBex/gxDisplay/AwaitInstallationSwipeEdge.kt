package com.galteBex.gxDisplay

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.ui.input.pointer.PointerInputScope

/**
 * Restarts the swipe-edge check for each new gesture until this pointer input is cancelled.
 */
suspend fun PointerInputScope.awaitInstallationSwipeEdge(travel: Float, onOpen: () -> Unit) {
    awaitEachGesture(SwipeEdgeGestureBlock(travel, onOpen))
}
