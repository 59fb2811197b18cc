/*
 * Applies a newly entered URL to the activity and then closes the drawer.
 */
package com.galteBex.gxDisplay

import androidx.compose.material3.DrawerState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class UrlChangedHandler(
    private val activity: MainActivity,
    private val scope: CoroutineScope,
    private val drawerState: DrawerState,
) : (String) -> Unit {
    override fun invoke(url: String) {
        activity.setUrl(url)
        // The close is launched without waiting, so invoke returns while the drawer may still be
        // animating.
        scope.launch { drawerState.close() }
    }
}
