package com.galteBex.gxDisplay

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

internal class DelayedClick(
    private val onClick: () -> Unit
) : suspend CoroutineScope.() -> Unit {
    override suspend fun invoke(p1: CoroutineScope) {
        // Runs onClick after 5000 ms unless the job is cancelled first.
        delay(5000)
        this@DelayedClick.onClick()
    }
}
