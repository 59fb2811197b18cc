/*
 * Supplies one prebuilt composable that draws the enroll button label with default text styling.
 */
package com.galteBex.gxDisplay

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

object GetProvisioningModeActivityComposables {

    /**
     * The RowScope receiver matches a button's content slot.
     */
    val enrollButtonLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Enroll Fully Managed Device")
    }
}
