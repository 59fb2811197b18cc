/*
 * Swallows one touch gesture while the touch lock is active, counting taps toward an unlock unless
 * an unlock is already in progress. The tap count and first-tap time live in caller-held state, so
 * the sequence carries over from one call to the next.
 */
package com.galteBex.gxDisplay

import android.util.Log
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.AwaitPointerEventScope

internal suspend fun AwaitPointerEventScope.touchLockTapLoop(
    activity: MainActivity,
    onUnlockRequested: () -> Unit,
    taps: MutableState<Int>,
    firstTapAt: MutableState<Long>,
) {
    awaitFirstDown(false).consume()
    val releasing = activity.touchUnlocking.value
    Log.d("TouchLock", "tap swallowed, releasing=$releasing, taps=${taps.value}")
    if (!releasing) {
        val touchedAt = System.currentTimeMillis()
        // Window-gebonden: oude tap-reeks die te lang wachtte telt niet mee.
        if (touchedAt - firstTapAt.value > activity.touchUnlockWindowMs) {
            // With firstTapAt at 0L the difference is huge, so the first tap after a reset always
            // opens a new window.
            taps.value = 0
            firstTapAt.value = touchedAt
        }
        taps.value++
        if (taps.value >= activity.touchUnlockTaps) {
            // Reset before calling back, so the next tap starts a fresh sequence.
            taps.value = 0
            firstTapAt.value = 0L
            onUnlockRequested()
        }
    }
    // De hele drag slikken, zodat niets lekt naar UI eronder.
    do {
        val event = awaitPointerEvent()
        event.changes.forEach { it.consume() }
    } while (event.changes.any { it.pressed })
}
