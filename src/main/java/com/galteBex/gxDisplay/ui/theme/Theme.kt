/*
 * Chooses colors, dimensions and typography for the app and publishes them to composables inside
 * VCTheme. VCTheme resolves the ThemeMode to light or dark and picks a size set from the smallest
 * screen width. It maps the chosen VictronColors onto a Material3 color scheme, then wraps the
 * content in both the custom locals and MaterialTheme. victronColors and victronDimens reflect
 * that choice only inside VCTheme's content; outside it they fall back to light colors and
 * seven-inch dimensions.
 */
package com.galteBex.gxDisplay.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Shapes
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp

/**
 * Arguments are positional and follow the order of VictronDimens' constructor, so reordering its
 * parameters would silently swap these values.
 */
val SevenInchDimens = VictronDimens(
	40.dp,
	64.dp,
	24.dp,
	16.dp,
	40.dp,
	40.dp,
	16.dp,
)

val FiveInchDimens = VictronDimens(
	40.dp,
	48.dp,
	24.dp,
	12.dp,
	24.dp,
	24.dp,
	12.dp,
)

val PortraitDimens = VictronDimens(
	36.dp,
	48.dp,
	12.dp,
	8.dp,
	16.dp,
	24.dp,
	12.dp,
)

/**
 * With staticCompositionLocalOf, changing a provided value recomposes the whole subtree below the
 * provider rather than only the readers; it suits values that rarely change, such as a theme.
 */
val LocalVictronColors = staticCompositionLocalOf { VictronLightColors }
val LocalVictronDimens = staticCompositionLocalOf { SevenInchDimens }

val victronColors: VictronColors
	@Composable
	get() = LocalVictronColors.current

val victronDimens: VictronDimens
	@Composable
	get() = LocalVictronDimens.current

private val VictronShapes = Shapes( // TODO: check whether we really want/can customize these
	extraSmall = RoundedCornerShape(4.dp),
	small = RoundedCornerShape(8.dp),
	medium = RoundedCornerShape(8.dp),
	large = RoundedCornerShape(8.dp),
	extraLarge = RoundedCornerShape(8.dp),
)

/**
 * When no mode is passed, it comes from ThemeMode.stored using the current Context.
 */
@Composable
fun VCTheme(
	mode: ThemeMode = ThemeMode.stored(LocalContext.current),
	content: @Composable () -> Unit
) {
	val isDarkTheme =
		when (mode) {
			// Auto follows the system dark setting, so the theme switches when that setting
			// changes.
			ThemeMode.Auto -> isSystemInDarkTheme()
			ThemeMode.Light -> false
			ThemeMode.Dark -> true
		}

	val customColors = if (isDarkTheme) VictronDarkColors else VictronLightColors
	val smallestScreenWidth = LocalConfiguration.current.smallestScreenWidthDp
	// smallestScreenWidthDp does not depend on orientation, so rotation keeps the same set; for
	// example, an 800 by 480 dp screen has a smallest width of 480 and gets PortraitDimens and
	// PortraitTypography.
	val isWideScreen = smallestScreenWidth >= 600
	val customDimens = if (isWideScreen) SevenInchDimens else PortraitDimens

	val customTypography = if (isWideScreen) SevenInchTypography else PortraitTypography

	// Adapt the material theme for the parts we use
	val materialColors = if (isDarkTheme) {
		// Both branches map the same roles and differ only in the source set, so a role added in
		// one branch must also be added in the other.
		darkColorScheme(
			primary = customColors.button,
			onPrimary = customColors.buttonDownText,
			primaryContainer = customColors.button,
			onPrimaryContainer = customColors.buttonDownText,

			secondary = customColors.ok,
			onSecondary = customColors.buttonDownText,

			background = customColors.pageBackground,
			onBackground = customColors.fontPrimary,
			surface = customColors.backgroundPrimary,  // TODO: check if this works
			onSurface = customColors.fontPrimary,
			surfaceVariant = customColors.backgroundSecondary,
			onSurfaceVariant = customColors.fontSecondary,

			error = customColors.critical,
			onError = customColors.buttonDownText,

			outline = customColors.listItemSeparator,
			outlineVariant = customColors.backgroundDisabled,
		)
	} else {
		lightColorScheme(
			primary = customColors.button,
			onPrimary = customColors.buttonDownText,
			primaryContainer = customColors.button,
			onPrimaryContainer = customColors.buttonDownText,
			secondary = customColors.ok,
			onSecondary = customColors.buttonDownText,
			background = customColors.pageBackground,
			onBackground = customColors.fontPrimary,
			surface = customColors.backgroundPrimary,
			onSurface = customColors.fontPrimary,
			surfaceVariant = customColors.backgroundSecondary,
			onSurfaceVariant = customColors.fontSecondary,
			error = customColors.critical,
			onError = customColors.buttonDownText,
			outline = customColors.listItemSeparator,
			outlineVariant = customColors.backgroundDisabled,
		)
	}

	CompositionLocalProvider(
		LocalVictronColors provides customColors,
		LocalVictronDimens provides customDimens,

		// Keep the current density but force the font scale to 1.0
		LocalDensity.current.let {	LocalDensity provides Density(it.density, 1f) }
	) {
		// MaterialTheme sits inside the provider, so Material components and code that reads
		// victronColors use the same light or dark choice.
		MaterialTheme(
			colorScheme = materialColors,
			shapes = VictronShapes,
			typography = customTypography,
			content = content
		)
	}
}
