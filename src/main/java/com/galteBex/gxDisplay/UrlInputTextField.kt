/*
 * Renders a full-width URL field whose shown value and edits both go through the caller's text
 * state.
 */
package com.galteBex.gxDisplay

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import com.galteBex.gxDisplay.ui.theme.VictronTextField

@Composable
internal fun UrlInputTextField(text: MutableState<String>) {
    VictronTextField(
        value = text.value,
        onValueChange = remember<(String) -> Unit> { { text.value = it } },
        label = "URL",
        modifier = Modifier.fillMaxWidth(),
    )
}
