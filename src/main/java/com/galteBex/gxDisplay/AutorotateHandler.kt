/*
 * Forwards the autorotate toggle's Boolean to the activity's setAutorotate, as a (Boolean) -> Unit
 * callback.
 */
package com.galteBex.gxDisplay

class AutorotateHandler(private val activity: MainActivity) : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) = activity.setAutorotate(enabled)
}
