package com.galteBex.gxDisplay

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

internal class AwaitTapRelease(
    private val coroutineScope: CoroutineScope,
    private val jobState: MutableState<Job?>,
    private val onClick: () -> Unit
) : suspend AwaitPointerEventScope.() -> Unit {
    override suspend fun invoke(p1: AwaitPointerEventScope) {
        p1.awaitFirstDown()
        // Only one pending click exists at a time, so a new press cancels the earlier timer.
        jobState.value?.cancel()
        jobState.value = coroutineScope.launch(block = DelayedClick(onClick))
        // Releasing every pointer before the delay runs out cancels the pending click.
        do {
            // The loop reads at least one event, and it ends on the first event with no pointer
            // pressed.
            val changes = p1.awaitPointerEvent().changes
            val pressed = changes.any { it.pressed }
        } while (pressed)
        jobState.value?.cancel()
    }
}
