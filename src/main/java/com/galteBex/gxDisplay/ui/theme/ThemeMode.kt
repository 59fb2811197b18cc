/*
 * Holds the user's theme choice as a three-value enum that cycles Auto, Light, Dark and back to
 * Auto, and saves or loads it by enum name in private SharedPreferences.
 */
package com.galteBex.gxDisplay.ui.theme

import android.content.Context
import android.content.SharedPreferences

/** User theme selection, persisted in the "DeviceOwnerPrefs" SharedPreferences. */
enum class ThemeMode {
    Auto,
    Light,
    Dark;

    fun next(): ThemeMode = when (this) {
        Auto -> Light
        Light -> Dark
        Dark -> Auto
    }

    fun label(): String = when (this) {
        Auto -> "Auto"
        Light -> "Light"
        Dark -> "Dark"
    }

    companion object {
        private const val KEY = "themeMode"

        /**
         * Matches the saved name ignoring case, so a missing key, a null value or an unknown
         * string all fall back to Auto instead of throwing.
         */
        fun stored(context: Context): ThemeMode {
            val prefs: SharedPreferences = context.getSharedPreferences("DeviceOwnerPrefs", Context.MODE_PRIVATE)
            val value = prefs.getString(KEY, null)
            return entries.firstOrNull { it.name.equals(value, ignoreCase = true) }
                ?: Auto
        }

        /**
         * apply() updates the in-memory preferences at once, so a stored() call made right after
         * this sees the new mode.
         */
        fun store(context: Context, mode: ThemeMode) {
            context.getSharedPreferences("DeviceOwnerPrefs", Context.MODE_PRIVATE)
                .edit().putString(KEY, mode.name).apply()
        }
    }
}
