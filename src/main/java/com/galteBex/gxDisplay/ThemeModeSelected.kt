/*
 * Applies a chosen theme mode in a fixed order: activity state, stored value, Gecko color scheme,
 * then a page reload.
 */
package com.galteBex.gxDisplay

import com.galteBex.gxDisplay.ui.theme.ThemeMode

class ThemeModeSelected(private val activity: MainActivity) : (ThemeMode) -> Unit {
    override fun invoke(mode: ThemeMode) {
        activity.themeMode.value = mode
        ThemeMode.store(activity, mode)
        GeckoSingleton.applyColorScheme(activity, mode)
        // The reload comes last, so it runs after the new color scheme has been applied.
        activity.connectionManager.reloadCurrent()
    }
}
