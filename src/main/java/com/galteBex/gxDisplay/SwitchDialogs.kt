/*
 * Moves from the first dialog to the second by clearing one visibility flag and setting the other,
 * in that order.
 */
package com.galteBex.gxDisplay

import androidx.compose.runtime.MutableState

internal class SwitchDialogs(
    private val showFirstDialog: MutableState<Boolean>,
    private val showSecondDialog: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        showFirstDialog.value = false
        showSecondDialog.value = true
    }
}
