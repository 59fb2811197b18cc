/*
 * Mirrors the chosen Boolean into Compose state first, then passes the same value to the supplied
 * setter callback.
 */
package com.galteBex.gxDisplay

import androidx.compose.runtime.MutableState

internal class AutoUpdateToggle(
    private val setAutoUpdate: (Boolean) -> Unit,
    private val autoUpdate: MutableState<Boolean>
) : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) {
        autoUpdate.value = enabled
        setAutoUpdate(enabled)
    }
}
