/*
 * Holds two prebuilt composables for a button label and a title, each taking its color from
 * victronColors and its style from the current Material typography.
 */
package com.galteBex.gxDisplay

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.galteBex.gxDisplay.ui.theme.victronColors

object MainActivityComposables {

    /**
     * The RowScope receiver lets this be passed directly as button content.
     */
    val cancelButtonLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "CANCEL",
            color = victronColors.fontSecondary,
            style = MaterialTheme.typography.labelLarge
        )
    }

    /**
     * It has no receiver, so it fits any plain composable slot, such as a dialog title.
     */
    val customUrlTitle: @Composable () -> Unit = {
        Text(
            "Custom URL",
            color = victronColors.fontPrimary,
            style = MaterialTheme.typography.headlineSmall
        )
    }
}
