/*
 * Callback that makes the first dialog visible by setting its state to true.
 */
package com.galteBex.gxDisplay

import androidx.compose.runtime.MutableState

internal class ShowFirstDialog(
    private val showFirstDialog: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        showFirstDialog.value = true
    }
}
