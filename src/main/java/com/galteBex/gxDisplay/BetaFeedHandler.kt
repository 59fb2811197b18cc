/*
 * Forwards the beta-feed toggle's Boolean to the activity's setBetaFeed, as a (Boolean) -> Unit
 * callback.
 */
package com.galteBex.gxDisplay

class BetaFeedHandler(private val activity: MainActivity) : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) = activity.setBetaFeed(enabled)
}
