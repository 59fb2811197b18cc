package com.galteBex.gxDisplay

import android.os.Build
import androidx.activity.ComponentActivity
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.toAndroidRect
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.boundsInWindow
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.unit.dp
import com.galteBex.gxDisplay.ui.theme.victronColors
import com.galteBex.gxDisplay.ui.theme.victronDimens
import kotlin.math.abs

class MainActivity : ComponentActivity() {

    // Width and drag travel of the installation swipe edge in dp; the edge covers
    // GESTURE_BAND_FRACTION of the available height. Assigned in the class initializer.
    private val installationSwipeWidthDp: Int
    private val installationSwipeTravelDp: Int
    private val GESTURE_BAND_FRACTION: Float

    @Composable
    fun InstallationSwipeEdge(
        onOpen: () -> Unit,
    ) {
        val view = LocalView.current
        val density = LocalDensity.current
        // Drag amounts arrive in pixels, so the dp travel is converted once here.
        val travelPx = with(density) { installationSwipeTravelDp.dp.toPx() }
        val widthDp = installationSwipeWidthDp.dp
        Box(
            modifier = Modifier
                .fillMaxHeight(GESTURE_BAND_FRACTION)
                .width(widthDp)
                .onGloballyPositioned { coordinates ->
                    // Keep the system from claiming swipes that start on this edge.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        // This replaces the view's exclusion list with just this rect. It is
                        // reassigned on every layout, so the rect follows the edge's current
                        // position.
                        view.systemGestureExclusionRects = listOf(coordinates.boundsInWindow().toAndroidRect())
                    }
                }
                .pointerInput(Unit) {
                    // Opens the switcher once a horizontal drag has covered the travel distance.
                    var dragged = 0f
                    detectHorizontalDragGestures(
                        onDragStart = { dragged = 0f },
                        onDragEnd = { if (abs(dragged) >= travelPx) onOpen() },
                    ) { change, dragAmount ->
                        change.consume()
                        dragged += dragAmount
                    }
                },
        )
    }

    // Captures all input while locked; three downs in quick succession request an unlock.
    @Composable
    fun TouchLockOverlay(unlocking: Boolean, onUnlockRequested: () -> Unit) {
        var taps by remember { mutableStateOf(0) }
        var firstTapAt by remember { mutableStateOf(0L) }
        Box(Modifier.fillMaxSize().pointerInput(Unit) {
            awaitEachGesture {
                // Every event is consumed so nothing reaches the content below.
                val down = awaitFirstDown(requireUnconsumed = false)
                down.consume()
                // The 600 ms window runs from the first down, not the previous one. Downs at 0,
                // 300 and 550 ms unlock, but downs at 0, 300 and 700 ms restart the count at the
                // third.
                if (taps == 0 || down.uptimeMillis - firstTapAt > 600L) {
                    taps = 1
                    firstTapAt = down.uptimeMillis
                } else {
                    taps += 1
                }
                if (taps >= 3) {
                    // The count is reset before the callback, so the next down starts a fresh
                    // sequence.
                    taps = 0
                    onUnlockRequested()
                }
                // This loop drains the rest of the gesture until every pointer lifts. A long press
                // or drag therefore counts as one tap, and its moves and ups are swallowed too.
                do {
                    val event = awaitPointerEvent()
                    event.changes.forEach { it.consume() }
                } while (event.changes.any { it.pressed })
            }
        }) {
            // While unlocking, an indicator tells the user that touch is being enabled.
            if (unlocking) {
                Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
                    Spacer(Modifier.weight(3f)) // ~3/4 down the screen
                    Text("Enabling touch",
                        modifier = Modifier
                            .background(victronColors.listItemBackground, RoundedCornerShape(victronDimens.listItemRadius))
                            .border(1.dp, victronColors.dialogBorder, RoundedCornerShape(victronDimens.listItemRadius))
                            .padding(horizontal = 16.dp, vertical = 10.dp),
                        color = victronColors.fontPrimary, style = MaterialTheme.typography.bodyMedium)
                    Spacer(Modifier.weight(1f))
                }
            }
        }
    }

}
