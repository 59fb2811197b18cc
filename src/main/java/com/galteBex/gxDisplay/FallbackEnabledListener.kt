package com.galteBex.gxDisplay

import androidx.compose.runtime.MutableState

/**
 * Updates the fallback setting in both the screen state and the store.
 */
internal class FallbackEnabledListener(
    private val store: VrmStore,
    private val fallbackEnabled: MutableState<Boolean>,
) : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) {
        // The switch and the stored setting are written together so they stay in step.
        fallbackEnabled.value = enabled
        store.fallbackEnabled = enabled
    }
}
