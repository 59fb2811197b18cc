/*
 * Forwards the keep-screen-on toggle's Boolean to the activity's setKeepScreenOn, as a (Boolean)
 * -> Unit callback.
 */
package com.galteBex.gxDisplay

class KeepScreenOnHandler(private val activity: MainActivity) : (Boolean) -> Unit {
    override fun invoke(keepOn: Boolean) = activity.setKeepScreenOn(keepOn)
}
