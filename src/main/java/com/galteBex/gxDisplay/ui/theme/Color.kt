/*
 * Defines a private palette of named colors and builds two VictronColors role tables from it, one
 * for light mode and one for dark mode, which VCTheme chooses between when it composes. Roles
 * point at palette entries, so editing one palette value changes every role that uses it, in
 * whichever set uses it.
 */
package com.galteBex.gxDisplay.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * Palette entries are private, so other code reaches colors only through VictronColors roles; the
 * Gray entries run from darkest, Gray1, to lightest, Gray9.
 */
private val Blue = Color(0xFF387DC5)
private val LightBlue = Color(0xFF73A2D3)
private val DimBlue = Color(0xFF27588A)
private val Orange = Color(0xFFF0962E)
private val Red = Color(0xFFF35C58)
private val Black = Color(0xFF000000)
private val Gray1 = Color(0xFF141414)
private val Gray2 = Color(0xFF272622)
private val Gray3 = Color(0xFF504F4B)
private val Gray4 = Color(0xFF64635F)
private val Gray5 = Color(0xFF969591)
private val Gray6 = Color(0xFFDCDBD7)
private val Gray7 = Color(0xFFE6E5E1)
private val Gray8 = Color(0xFFF0EFEB)
private val Gray9 = Color(0xFFFAF9F5)
private val White = Color(0xFFFFFFFF)

/**
 * Both sets must fill every role because VCTheme swaps one whole set for the other. Button,
 * button icon, switch groove-on, critical and warning colors match in both modes.
 */
val VictronLightColors = VictronColors(
	fontPrimary = Gray2,
	fontSecondary = Gray5,
	fontDisabled = Gray4,
	pageBackground = White,
	listItemBackground = Gray9,
	closeButtonBackground = Gray6,
	listItemDownBackground = Gray7,
	button = Blue,
	buttonDown = LightBlue,
	buttonDownText = White,
	backgroundDisabled = Gray5,
	buttonIcon = Blue,
	critical = Orange,
	warning = Red,
	backgroundPrimary = Gray9,
	backgroundSecondary = Gray8,
	listItemSecondaryText = Gray5,
	listItemSeparator = Gray4,
	switchGrooveOn = Blue,
	switchGrooveBorderOff = Gray5,
	ok = Gray6,
	closeButtonForeground = Gray4,
	dialogBorder = Gray2,
	)

/**
 * The dark set flips the grays: backgrounds take the darkest entries and primary text takes White,
 * and buttonDown uses DimBlue instead of LightBlue.
 */
val VictronDarkColors = VictronColors(
	fontPrimary = White,
	fontSecondary = Gray5,
	fontDisabled = Gray4,
	pageBackground = Black,
	listItemBackground = Gray1,
	closeButtonBackground = Gray2,
	listItemDownBackground = Black,
	button = Blue,
	buttonDown = DimBlue,
	buttonDownText = White,
	backgroundDisabled = Gray4,
	buttonIcon = Blue,
	critical = Orange,
	warning = Red,
	backgroundPrimary = Gray1,
	backgroundSecondary = Gray2,
	listItemSecondaryText = Gray4,
	listItemSeparator = Gray5,
	switchGrooveOn = Blue,
	switchGrooveBorderOff = Gray4,
	ok = Gray3,
	closeButtonForeground = Gray7,
	dialogBorder = Gray2,
)
