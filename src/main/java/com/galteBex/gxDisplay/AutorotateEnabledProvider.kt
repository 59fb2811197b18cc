package com.galteBex.gxDisplay

/** No-arg omhakbaar voor `isAutorotateEnabled()` (Boolean-actief). */
internal class AutorotateEnabledProvider(private val activity: MainActivity) : () -> Boolean {
    /**
     * Asked on every call; no value is cached here.
     */
    override fun invoke(): Boolean = activity.isAutorotateEnabled()
}
