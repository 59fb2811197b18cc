/*
 * Supplies the CANCEL text for a dialog button row, in the theme's secondary font colour and
 * labelLarge style.
 */
package com.galteBex.gxDisplay

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import com.galteBex.gxDisplay.ui.theme.VictronColors

internal fun getCancelLabel(colors: VictronColors): @Composable RowScope.() -> Unit = {
    Text(
        "CANCEL",
        color = colors.fontSecondary,
        style = MaterialTheme.typography.labelLarge
    )
}
