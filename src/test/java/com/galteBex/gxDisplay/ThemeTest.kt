/*
 * Checks that a default VCTheme provides the palette picked by the stored ThemeMode: Light and
 * Dark are fixed, and Auto follows the configuration's night qualifier.
 */
package com.galteBex.gxDisplay

import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import com.galteBex.gxDisplay.ui.theme.ThemeMode
import com.galteBex.gxDisplay.ui.theme.VCTheme
import com.galteBex.gxDisplay.ui.theme.VictronColors
import com.galteBex.gxDisplay.ui.theme.VictronDarkColors
import com.galteBex.gxDisplay.ui.theme.VictronLightColors
import com.galteBex.gxDisplay.ui.theme.victronColors
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ThemeTest {

    /** Stores [mode] as the drawer does, then reads the palette a default VCTheme provides. */
    private fun providedColors(mode: ThemeMode, night: Boolean): VictronColors? {
        // Set before the activity is built, so its configuration carries the night or not-night
        // qualifier that Auto reads.
        RuntimeEnvironment.setQualifiers(if (night) "+night" else "+notnight")
        // Stored before setContent, so VCTheme sees the mode on its first composition.
        ThemeMode.store(RuntimeEnvironment.getApplication(), mode)
        var seen: VictronColors? = null
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        // seen is filled from inside the composition and stays null if it never ran, which then
        // fails the equality check.
        activity.setContent { VCTheme { seen = victronColors } }
        shadowOf(Looper.getMainLooper()).idle()
        return seen
    }

    @Test
    fun storedModePicksPalette() {
        for (night in listOf(false, true)) {
            // Both the day and night passes expect Light and Dark regardless of night; only the
            // Auto case switches.
            assertEquals("Light, night=$night", VictronLightColors, providedColors(ThemeMode.Light, night))
            assertEquals("Dark, night=$night", VictronDarkColors, providedColors(ThemeMode.Dark, night))
            assertEquals("Auto, night=$night", if (night) VictronDarkColors else VictronLightColors,
                providedColors(ThemeMode.Auto, night))
        }
    }
}
