package com.galteBex.gxDisplay

/** No-arg omhakbaar voor de handmatige update-controle. */
internal class CheckForUpdatesAction(private val activity: MainActivity) : () -> Unit {
    /**
     * Each call starts checkForUpdatesManually again; nothing is returned.
     */
    override fun invoke() { GlobalListenerRegistry.checkForUpdatesManually(activity) }
}
