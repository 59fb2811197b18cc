/*
 * Forwards the auto-update toggle's Boolean to the activity's setAutoUpdate, as a (Boolean) ->
 * Unit callback.
 */
package com.galteBex.gxDisplay

class AutoUpdateHandler(private val activity: MainActivity) : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) = activity.setAutoUpdate(enabled)
}
