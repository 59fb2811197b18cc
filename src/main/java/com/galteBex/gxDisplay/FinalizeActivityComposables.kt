/*
 * Supplies one prebuilt composable that draws the Accept button label.
 */
package com.galteBex.gxDisplay

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

object FinalizeActivityComposables {

    /**
     * The RowScope receiver lets this lambda be passed straight in as button content, and the 20
     * sp size overrides the theme's text size.
     */
    val acceptButtonLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "Accept",
            fontSize = 20.sp,
        )
    }
}
