/*
 * Draws a dialog's dismiss text in the theme's secondary font color and labelLarge style. The
 * instance is invoked like a function that takes a RowScope.
 */
package com.galteBex.gxDisplay.ui.theme

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/** Dismiss-button label of the Victron alert dialog. */
internal class VictronAlertDialogDismissLabel(
    private val colors: VictronColors,
    private val dismissText: String,
) {
    @Composable
    operator fun invoke(scope: RowScope) {
        Text(
            text = dismissText,
            color = colors.fontSecondary,
            style = MaterialTheme.typography.labelLarge
        )
    }
}
