/*
 * Defines Roboto-based Material 3 typographies for landscape and portrait screens. A private
 * helper turns one integer size into a TextStyle. typographyFor maps six role sizes onto the
 * Material text roles, and the display and small-label roles keep fixed sizes. The 5-inch and
 * default typographies reuse the 7-inch scale.
 */
package com.galteBex.gxDisplay.ui.theme

import androidx.compose.material3.Typography
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.galteBex.gxDisplay.R

val RobotoFamily = FontFamily(
    Font(R.font.roboto_regular, FontWeight.Normal)
)

// Base sizes (in sp)
private const val H1 = 34
private const val BODY1 = 18
private const val BODY2 = 22
private const val BODY3 = 28   // page titles
private const val CAPTION = 16
private const val TINY = 14
private const val MICRO = 12   // small labels

/**
 * Line height is 1.35 times the size, cut to a whole sp: 22 gives 29.7, so 29sp, and 18 gives
 * 24.3, so 24sp.
 */
private fun style(size: Int, weight: FontWeight = FontWeight.Normal) = TextStyle(
    fontFamily = RobotoFamily,
    fontWeight = weight,
    fontSize = size.sp,
    lineHeight = (size * 1.35).toInt().sp
)

/** Builds a Material typography from the given text sizes. */
private fun typographyFor(
    pageTitle: Int,
    dialogTitle: Int,
    listPrimary: Int,
    dialogBody: Int,
    listCaption: Int,
    button: Int,
) = Typography(
    displaySmall    = style(H1),
    headlineMedium  = style(pageTitle),
    headlineSmall   = style(dialogTitle),
    titleLarge      = style(dialogTitle, FontWeight.Medium),
    titleMedium     = style(listPrimary, FontWeight.Medium),
    titleSmall      = style(dialogBody, FontWeight.Medium),
    bodyLarge       = style(listPrimary),
    bodyMedium      = style(dialogBody),
    bodySmall       = style(listCaption),
    labelLarge      = style(button),
    labelMedium     = style(listCaption),
    labelSmall      = style(MICRO)
)

/** Base scale, shared by the 5" and 7" displays. */
val SevenInchTypography = typographyFor(
    pageTitle = BODY3,
    dialogTitle = BODY2,
    listPrimary = BODY2,
    dialogBody = BODY1,
    listCaption = BODY1,
    button = BODY1
)

/**
 * This is the same object as the 7-inch scale, so editing SevenInchTypography changes the 5-inch
 * type as well.
 */
val FiveInchTypography = SevenInchTypography

/** Portrait: smaller type. */
val PortraitTypography = typographyFor(
    pageTitle = 22,
    dialogTitle = CAPTION,
    listPrimary = CAPTION,
    dialogBody = CAPTION,
    listCaption = TINY,
    button = TINY
)

/**
 * The default typography is the 5-inch one, which in turn is the 7-inch scale.
 */
val Typography = FiveInchTypography
