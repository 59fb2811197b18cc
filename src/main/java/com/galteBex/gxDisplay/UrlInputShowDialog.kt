package com.galteBex.gxDisplay

import androidx.compose.runtime.MutableState

/** No-arg omhakbaar voor de UrlInputButton `showDialog = true` setter. */
internal class UrlInputShowDialog(private val showDialog: MutableState<Boolean>) : () -> Unit {
    /**
     * Only sets the shared flag; repeated calls leave it true.
     */
    override fun invoke() { showDialog.value = true }
}
