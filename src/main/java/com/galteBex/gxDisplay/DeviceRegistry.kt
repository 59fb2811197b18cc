package com.galteBex.gxDisplay

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import org.json.JSONArray
import org.json.JSONObject

/**
 * The devices this app has learned about, mapping serials to portal ids and back.
 *
 * Stored as a JSON array under `knownDevices`, newest first. When a new record matches an existing
 * one, the two are merged; a value learned from VRM is not overwritten by one derived locally.
 */
class DeviceRegistry(context: Context) {

    private val prefs: SharedPreferences =
        context.applicationContext.getSharedPreferences("DeviceOwnerPrefs", Context.MODE_PRIVATE)

    fun all(): List<KnownDevice> = read()

    /**
     * Lookups ignore case and take the first, newest match. An empty key or no match gives an
     * empty string.
     */
    fun portalIdFor(serial: String): String =
        if (serial.isEmpty()) ""
        else read().firstOrNull { serial.equals(it.serial, ignoreCase = true) }?.portalId.orEmpty()

    fun serialFor(portalId: String): String =
        if (portalId.isEmpty()) ""
        else read().firstOrNull { portalId.equals(it.portalId, ignoreCase = true) }?.serial.orEmpty()

    /** True when this portal id is non-empty and no serial is known for it yet. */
    fun needsSerialFor(portalId: String): Boolean {
        if (portalId.isEmpty()) return false
        return serialFor(portalId).isEmpty()
    }

    fun remember(
        serial: String = "",
        portalId: String = "",
        name: String = "",
        idSite: String = "",
        source: IdentitySource = IdentitySource.LOCAL,
    ) {
        // Values are trimmed first, so surrounding whitespace never reaches matching or storage.
        val new = KnownDevice(serial.trim(), portalId.trim(), name.trim(), idSite.trim(), source)
        if (!new.isUsable) return

        val existing = read().toMutableList()
        // Match on *either* key, so a record learned by one key keeps both as it grows.
        val hit = existing.indexOfFirst { it.isAbout(new.serial, new.portalId) }

        // The match is removed and the merged record added at the front, so each unit appears once
        // and the list stays newest first.
        val record = if (hit >= 0) merge(existing.removeAt(hit), new) else new
        existing.add(0, record)
        // Beyond 64 records, the oldest ones at the end are dropped.
        write(existing.take(MAX_RECORDS))
    }

    /**
     * One record per unit. The incoming values win unless the existing record came from VRM and the
     * incoming one did not; empty values never replace known ones.
     */
    private fun merge(existing: KnownDevice, incoming: KnownDevice): KnownDevice {
        // This is false only when the existing record came from VRM and the incoming one did not.
        val fresher = incoming.source == IdentitySource.VRM || existing.source != IdentitySource.VRM

        val serial = pick(existing, incoming, fresher, incoming.serial, existing.serial, "serial")
        val portalId = pick(
            existing, incoming, fresher, incoming.portalId, existing.portalId, "portal id",
        )

        // Name and site take any non-empty incoming value, even over a VRM record. Once a record
        // is VRM it stays VRM.
        return KnownDevice(
            serial = serial,
            portalId = portalId,
            name = incoming.name.ifEmpty { existing.name },
            idSite = incoming.idSite.ifEmpty { existing.idSite },
            source = if (existing.source == IdentitySource.VRM) IdentitySource.VRM else incoming.source,
        )
    }

    /** Picks between two values for the same field, logging when they disagree. */
    private fun pick(
        existing: KnownDevice,
        incoming: KnownDevice,
        fresher: Boolean,
        newer: String,
        older: String,
        what: String,
    ): String {
        if (newer.isEmpty()) return older
        if (older.isEmpty()) return newer
        // Values that differ only in case return newer, so the incoming spelling is kept without a
        // warning.
        if (!newer.equals(older, ignoreCase = true)) {
            // The warning names the unit by its existing portal id, or by its serial when there is
            // none.
            val unit = existing.portalId.ifEmpty { existing.serial }
            val kept = if (fresher) newer else older
            Log.w(
                TAG,
                "$what disagreement for $unit: ${existing.source} says \"$older\", ${incoming.source} says \"$newer\" — keeping \"$kept\"",
            )
            if (!fresher) return older
        }
        return newer
    }

    private fun read(): List<KnownDevice> = try {
        val raw = prefs.getString(KEY, "[]") ?: "[]"
        // A missing stored value and an empty one both read as an empty list.
        val arr = JSONArray(raw.ifEmpty { "[]" })
        (0 until arr.length()).mapNotNull { i ->
            val o = arr.optJSONObject(i) ?: return@mapNotNull null
            KnownDevice(
                serial = o.optString("serial", ""),
                portalId = o.optString("portalId", ""),
                name = o.optString("name", ""),
                idSite = o.optString("idSite", ""),
                // Anything other than "VRM", including a missing source, reads as LOCAL.
                source = if (o.optString("source", "") == "VRM") IdentitySource.VRM
                    else IdentitySource.LOCAL,
            )
        }.filter { it.isUsable }
    } catch (e: Exception) {
        // When the JSON can't be parsed, the list reads as empty, and the next remember overwrites
        // the stored value.
        Log.w(TAG, "could not read the device registry, starting empty: ${e.message}")
        emptyList()
    }

    private fun write(records: List<KnownDevice>) {
        val arr = JSONArray()
        records.forEach { device ->
            arr.put(
                JSONObject()
                    .put("serial", device.serial)
                    .put("portalId", device.portalId)
                    .put("name", device.name)
                    .put("idSite", device.idSite)
                    .put("source", device.source.name),
            )
        }
        // apply may return before the value is on disk, unlike the commit in
        // AutoUpdate.setEnabled.
        prefs.edit().putString(KEY, arr.toString()).apply()
    }

    companion object {
        private const val TAG = "DEVICEREGISTRY"
        private const val KEY = "knownDevices"

        /** Upper bound on stored records; the list is rewritten whole on every change. */
        private const val MAX_RECORDS = 64
    }
}
