/*
 * Renders the dialog's load button, which hides the dialog and then hands the current text to
 * onUrlSubmit.
 */
package com.galteBex.gxDisplay

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.galteBex.gxDisplay.ui.theme.VictronButton

@Composable
internal fun UrlInputLoadButton(
    onUrlSubmit: (String) -> Unit,
    showDialog: MutableState<Boolean>,
    text: MutableState<String>,
) {
    VictronButton(
        text = "LOAD",
        onClick = remember(onUrlSubmit) {
            {
                showDialog.value = false
                // The text is read at click time, so the latest typed value is submitted.
                onUrlSubmit(text.value)
            }
        },
    )
}
