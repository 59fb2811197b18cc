/*
 * Builds the keyboard action for the address field: a non-blank address closes the dialog and goes
 * to onAddressEntered, while blank input does nothing.
 */
package com.galteBex.gxDisplay

import androidx.compose.foundation.text.KeyboardActionScope
import androidx.compose.runtime.MutableState

internal fun getAddressSubmit(
    onAddressEntered: (String) -> Unit,
    address: MutableState<String>,
    showDialog: MutableState<Boolean>
): (KeyboardActionScope.() -> Unit) = {
    if (address.value.isNotBlank()) {
        showDialog.value = false
        onAddressEntered(address.value)
    }
}
