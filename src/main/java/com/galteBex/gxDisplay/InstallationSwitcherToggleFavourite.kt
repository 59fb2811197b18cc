/*
 * Toggles a row's favourite flag in preferences, then copies both favourites and recents back into
 * the state holders.
 */
package com.galteBex.gxDisplay

import androidx.compose.runtime.MutableState

internal class InstallationSwitcherToggleFavourite(
    private val preferences: InstallationPreferences,
    private val favourites: MutableState<Set<String>>,
    private val recents: MutableState<List<String>>,
) : (DiscoveredDevice) -> Unit {
    override fun invoke(row: DiscoveredDevice) {
        preferences.toggleFavourite(row)
        favourites.value = preferences.favourites()
        recents.value = preferences.recents()
    }
}
