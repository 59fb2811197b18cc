/*
 * Dismiss callback that hides the first dialog by setting its visibility state to false.
 */
package com.galteBex.gxDisplay

import androidx.compose.runtime.MutableState

internal class HideFirstDialog(
    private val showFirstDialog: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        showFirstDialog.value = false
    }
}
