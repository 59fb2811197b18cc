/*
 * Same pattern for the beta feed: stores the flag in Compose state, then calls the setter.
 */
package com.galteBex.gxDisplay

import androidx.compose.runtime.MutableState

internal class BetaFeedToggle(
    private val setBetaFeed: (Boolean) -> Unit,
    private val betaFeed: MutableState<Boolean>
) : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) {
        betaFeed.value = enabled
        setBetaFeed(enabled)
    }
}
