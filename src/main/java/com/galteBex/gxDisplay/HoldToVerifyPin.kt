/*
 * Callback that logs a console line and raises the flag showing the PIN verification dialog.
 */
package com.galteBex.gxDisplay

import androidx.compose.runtime.MutableState

internal class HoldToVerifyPin(private val showVerifyPinDialog: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        println("Button held for 5 seconds!")
        showVerifyPinDialog.value = true
    }
}
