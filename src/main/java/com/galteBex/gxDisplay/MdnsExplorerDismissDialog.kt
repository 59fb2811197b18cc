/*
 * Builds a callback whose only effect is hiding the dialog.
 */
package com.galteBex.gxDisplay

import androidx.compose.runtime.MutableState

internal fun getDismissDialog(showDialog: MutableState<Boolean>): () -> Unit = {
    showDialog.value = false
}
