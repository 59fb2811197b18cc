package com.galteBex.gxDisplay

/** No-arg omhakbaar voor `isAutoUpdateEnabled()` (Boolean-actief). */
internal class AutoUpdateEnabledProvider(private val activity: MainActivity) : () -> Boolean {
    /**
     * Asked on every call; no value is cached here.
     */
    override fun invoke(): Boolean = activity.isAutoUpdateEnabled()
}
