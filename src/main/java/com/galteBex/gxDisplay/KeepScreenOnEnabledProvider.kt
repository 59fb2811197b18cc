package com.galteBex.gxDisplay

/** No-arg omhakbaar voor `isKeepScreenOnEnabled()` (Boolean-actief). */
internal class KeepScreenOnEnabledProvider(private val activity: MainActivity) : () -> Boolean {
    /**
     * Asked on every call; no value is cached here.
     */
    override fun invoke(): Boolean = activity.isKeepScreenOnEnabled()
}
