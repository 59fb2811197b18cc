/*
 * Collects the theme colors the UI reads into one immutable data class: text, backgrounds,
 * buttons, status levels, list items, switch grooves, close button and dialog border. Being a data
 * class, it has value equality and copy() for deriving variants.
 */
package com.galteBex.gxDisplay.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * No field has a default, so each palette must supply every color.
 */
data class VictronColors(
    val fontPrimary: Color,
    val fontSecondary: Color,
    val fontDisabled: Color,
    val backgroundPrimary: Color,
    val backgroundSecondary: Color,
    val backgroundDisabled: Color,
    val pageBackground: Color,
    val button: Color,
    val buttonDown: Color,
    val buttonDownText: Color,
    val buttonIcon: Color,
    val ok: Color,
    val warning: Color,
    val critical: Color,
    val listItemBackground: Color,
    val listItemDownBackground: Color,
    val listItemSeparator: Color,
    val listItemSecondaryText: Color,
    // Switch groove colors.
    val switchGrooveOn: Color,
    val switchGrooveBorderOff: Color,
    // Close-button colors.
    val closeButtonBackground: Color,
    val closeButtonForeground: Color,
    // Dialog border color.
    val dialogBorder: Color,
)
