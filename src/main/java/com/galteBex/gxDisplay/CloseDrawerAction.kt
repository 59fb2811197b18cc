/*
 * Closes the navigation drawer from a plain () -> Unit callback by launching a coroutine in the
 * given scope.
 */
package com.galteBex.gxDisplay

import androidx.compose.material3.DrawerState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class CloseDrawerAction(
    private val scope: CoroutineScope,
    private val drawerState: DrawerState,
) : () -> Unit {
    override fun invoke() {
        // DrawerState.close suspends, so it runs in a launched coroutine and invoke returns before
        // the drawer finishes closing.
        scope.launch { drawerState.close() }
    }
}
