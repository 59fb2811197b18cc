/*
 * Handles a repeated restart action using a counter that lives outside this object. Because the
 * counter is shared, presses made through any holder of it add up.
 */
package com.galteBex.gxDisplay

import androidx.compose.material3.DrawerState
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class CounterRestartAction(
    private val counter: Ref.IntRef,
    private val activity: MainActivity,
    private val scope: CoroutineScope,
    private val drawerState: DrawerState,
) : () -> Unit {
    override fun invoke() {
        // The first press reloads the session; any further press restarts the app.
        counter.element++
        if (counter.element > 1) {
            // On this path the drawer is left as it is.
            activity.restartApp()
        } else {
            scope.launch { drawerState.close() }
            activity.reloadGeckoSession()
        }
    }
}
