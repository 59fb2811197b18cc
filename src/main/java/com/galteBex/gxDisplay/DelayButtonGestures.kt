package com.galteBex.gxDisplay

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputScope
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

internal class DelayButtonGestures(
    private val coroutineScope: CoroutineScope,
    private val jobState: MutableState<Job?>,
    private val onClick: () -> Unit
) : suspend PointerInputScope.() -> Unit {
    /**
     * Each gesture starts again after all pointers lift, and the shared jobState lets a new press
     * cancel the last timer.
     */
    override suspend fun invoke(p1: PointerInputScope) {
        p1.awaitEachGesture(AwaitTapRelease(coroutineScope, jobState, onClick))
    }
}
