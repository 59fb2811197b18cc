/*
 * Builds the confirm action, which hides the dialog and then passes the current address on, with
 * no blank check.
 */
package com.galteBex.gxDisplay

import androidx.compose.runtime.MutableState

internal fun getConfirmAddress(
    onAddressEntered: (String) -> Unit,
    showDialog: MutableState<Boolean>,
    address: MutableState<String>
): () -> Unit = {
    showDialog.value = false
    onAddressEntered(address.value)
}
