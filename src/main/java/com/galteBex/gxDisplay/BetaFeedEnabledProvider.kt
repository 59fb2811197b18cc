/*
 * Supplies the activity's current isBetaFeedEnabled value on each call, as a () -> Boolean
 * provider.
 */
package com.galteBex.gxDisplay

class BetaFeedEnabledProvider(private val activity: MainActivity) : () -> Boolean {
    override fun invoke(): Boolean = activity.isBetaFeedEnabled()
}
