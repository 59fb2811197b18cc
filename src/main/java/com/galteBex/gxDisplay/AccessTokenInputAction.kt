/*
 * Stores each edited token value with surrounding whitespace trimmed into the shared token state.
 */
package com.galteBex.gxDisplay

import androidx.compose.runtime.MutableState

internal class AccessTokenInputAction(
    private val accessTokenState: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(value: String) {
        accessTokenState.value = value.trim()
    }
}
