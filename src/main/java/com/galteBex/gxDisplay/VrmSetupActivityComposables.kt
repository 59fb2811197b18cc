/*
 * Provides one prebuilt back arrow icon tinted from victronColors.
 */
package com.galteBex.gxDisplay

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import com.galteBex.gxDisplay.ui.theme.victronColors

object VrmSetupActivityComposables {

    /**
     * The AutoMirrored arrow flips in right-to-left layouts, and "Back" is its content description
     * for accessibility services.
     */
    val backIcon: @Composable () -> Unit = {
        Icon(Icons.AutoMirrored.Filled.ArrowBack, "Back", tint = victronColors.buttonIcon)
    }
}
