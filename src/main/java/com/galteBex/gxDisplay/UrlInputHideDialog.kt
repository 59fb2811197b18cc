package com.galteBex.gxDisplay

import androidx.compose.runtime.MutableState

/** No-arg omhakbaar voor de `showDialog = false` setter in de UrlInputButton. */
internal class UrlInputHideDialog(private val showDialog: MutableState<Boolean>) : () -> Unit {
    /**
     * Only clears the shared flag; calling it when already hidden changes nothing.
     */
    override fun invoke() { showDialog.value = false }
}
