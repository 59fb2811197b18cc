/*
 * Renders the dialog's cancel button, which only hides the dialog by clearing the shared
 * showDialog flag.
 */
package com.galteBex.gxDisplay

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

@Composable
internal fun UrlInputDismissButton(showDialog: MutableState<Boolean>) {
    // The remembered lambda keeps the same onClick across recompositions.
    TextButton(onClick = remember { { showDialog.value = false } }) {
        Text("CANCEL")
    }
}
