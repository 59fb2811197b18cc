/*
 * Dismiss callback that hides the second dialog by clearing its visibility state.
 */
package com.galteBex.gxDisplay

import androidx.compose.runtime.MutableState

internal class HideSecondDialog(
    private val showSecondDialog: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        showSecondDialog.value = false
    }
}
