/*
 * Keeps two lists of device keys in the DeviceOwnerPrefs SharedPreferences, each stored as a JSON
 * array string. Favourites are switched on and off per device. Recents hold the most recently used
 * devices, newest first, capped at MAX_RECENTS. keyOf decides which identifier a device is stored
 * under.
 */
package com.galteBex.gxDisplay

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONArray

class InstallationPreferences(context: Context) {
    private val prefs = context.getSharedPreferences("DeviceOwnerPrefs", Context.MODE_PRIVATE)

    private fun read(key: String): List<String> {
        val saved = prefs.getString(key, null) ?: return emptyList()
        // A stored value that fails to parse reads as an empty list, and the next write overwrites
        // it.
        return try {
            val arr = JSONArray(saved)
            (0 until arr.length()).map { arr.getString(it) }
        } catch (e: Exception) {
            emptyList()   // unreadable data yields an empty list
        }
    }

    private fun write(key: String, keys: List<String>) =
        prefs.edit().putString(key, JSONArray(keys).toString()).apply()

    // -- Favourites: toggled on and off per device.

    fun favourites(): Set<String> = read(FAVOURITES).toSet()

    fun isFavourite(row: DiscoveredDevice): Boolean = keyOf(row) in favourites()

    fun toggleFavourite(row: DiscoveredDevice) {
        val k = keyOf(row)
        val current = read(FAVOURITES).toMutableList()
        // remove returns false when the key is absent, which turns one call into a toggle: it
        // either drops the key or appends it.
        if (!current.remove(k)) current.add(k)
        write(FAVOURITES, current)
    }

    // -- Recents: most recent first, one entry per device.

    fun recents(): List<String> = read(RECENTS)

    fun remember(row: DiscoveredDevice) {
        val k = keyOf(row)
        val current = read(RECENTS).toMutableList().apply {
            remove(k)                // a device moves to the front rather than repeating
            // Example: recents [a, b, c] with b remembered becomes [b, a, c].
            add(0, k)
        }
        write(RECENTS, current.take(MAX_RECENTS))   // the oldest falls off the end
    }

    companion object {
        private const val FAVOURITES = "installationFavourites"
        private const val RECENTS = "installationRecents"
        const val MAX_RECENTS = 8

        /**
         * Prefers the portal id, lowercased, then the IP, then the serial; for example, portal id
         * "ABC12" gives "portal:abc12". A device whose IP changes keeps its key only if it has a
         * portal id.
         */
        fun keyOf(row: DiscoveredDevice): String = when {
            row.portalId.isNotEmpty() -> "portal:${row.portalId.lowercase()}"
            row.ipAddress.isNotEmpty() -> "ip:${row.ipAddress}"
            else -> "serial:${row.serial}"
        }
    }
}
