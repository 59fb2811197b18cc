package com.galteBex.gxDisplay

import androidx.compose.material3.DrawerState
import androidx.compose.runtime.MutableState

/**
 * open() suspends until the drawer is open, so the dialog hides only afterwards.
 */
internal suspend fun openDrawerAndHidePin(
    drawerState: DrawerState,
    showVerifyPinDialog: MutableState<Boolean>
) {
    // First, open the drawer
    drawerState.open()
    // Then, hide the PIN dialog
    showVerifyPinDialog.value = false
}
