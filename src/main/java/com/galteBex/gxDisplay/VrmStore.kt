package com.galteBex.gxDisplay

import android.content.Context
import android.content.SharedPreferences
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import android.util.Log
import java.security.KeyStore
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import org.json.JSONArray
import org.json.JSONObject

/**
 * Everything the VRM fallback needs, persisted.
 *
 * The token is encrypted with an AndroidKeyStore key before it touches disk.
 */
class VrmStore(context: Context) {
    private val appContext = context.applicationContext
    private val prefs = appContext.getSharedPreferences("DeviceOwnerPrefs", Context.MODE_PRIVATE)

    // A separate store from DeviceOwnerPrefs; it holds only the encrypted token.
    private val securePrefs = appContext.getSharedPreferences("VrmSecurePrefs", Context.MODE_PRIVATE)

    // Cache the plaintext against the exact ciphertext we read, so saving a
    // new token invalidates it for free.
    private var cachedCiphertext: String? = null
    private var cachedAccessToken: String? = null

    /** The access token, or null when none is stored (or when it cannot be decrypted). */
    fun accessToken(): String? {
        val stored = securePrefs.getString(KEY_ACCESS_TOKEN, null) ?: return null
        // Skips the keystore round trip as long as the stored ciphertext is exactly the one last
        // decrypted or written.
        if (stored == cachedCiphertext) {
            return cachedAccessToken
        }

        return try {
            decrypt(stored).also {
                cachedCiphertext = stored
                cachedAccessToken = it
            }
        } catch (e: Exception) {
            // Ciphertext that cannot be decrypted is dropped, so the next read
            // sees no token at all.
            Log.e(TAG, "stored VRM access token could not be decrypted, clearing it", e)
            // Any failure here (bad Base64, a changed key, a failed GCM tag check) drops the
            // token, so isConfigured() turns false rather than failing on every read.
            securePrefs.edit().remove(KEY_ACCESS_TOKEN).apply()
            cachedCiphertext = null
            cachedAccessToken = null
            null
        }
    }

    /**
     * Encryption is randomized, so saving the same token twice stores different ciphertext each
     * time; the cache is then keyed to the new value.
     */
    fun saveAccessToken(token: String) {
        val ciphertext = encrypt(token)
        securePrefs.edit().putString(KEY_ACCESS_TOKEN, ciphertext).apply()
        cachedCiphertext = ciphertext
        cachedAccessToken = token
    }

    /** The stored token as a [VrmAuth.AccessToken], or null when there is none. */
    fun auth(): VrmAuth.AccessToken? = accessToken()?.let { VrmAuth.AccessToken(it) }

    // Details of the signed-in VRM account.
    var idUser: String
        get() = prefs.getString("vrmIdUser", null) ?: ""
        set(value) = prefs.edit().putString("vrmIdUser", value).apply()

    var accountName: String
        get() = prefs.getString("vrmAccount", null) ?: ""
        set(value) = prefs.edit().putString("vrmAccount", value).apply()

    var idAccessToken: String
        get() = prefs.getString("vrmIdAccessToken", null) ?: ""
        set(value) = prefs.edit().putString("vrmIdAccessToken", value).apply()

    var idSite: String
        get() = prefs.getString("vrmIdSite", null) ?: ""
        set(value) = prefs.edit().putString("vrmIdSite", value).apply()

    var siteName: String
        get() = prefs.getString("vrmSiteName", null) ?: ""
        set(value) = prefs.edit().putString("vrmSiteName", value).apply()

    /**
     * The installation identifier, used as the Portal-Id.
     *
     * Changing it (ignoring case) forgets the pinned certificate.
     */
    var portalId: String
        get() = prefs.getString("cerboPORTALID", null) ?: ""
        set(value) {
            // Must compare before writing: after the put, the getter would always return the new
            // value and no change would ever be seen. "ABC" replacing "abc" keeps the certificate.
            val changed = !value.equals(portalId, ignoreCase = true)
            prefs.edit().putString("cerboPORTALID", value).apply()
            if (changed) {
                forgetCertificate("portal id changed")
            }
        }

    /** The fingerprint of the pinned certificate of the local broker. */
    var certFingerprint: String
        get() = prefs.getString("cerboCERT", null) ?: ""
        set(value) = prefs.edit().putString("cerboCERT", value).apply()

    fun forgetCertificate(why: String) {
        // Nothing to forget, so no log line.
        if (certFingerprint.isEmpty()) return
        Log.d(TAG, "forgetting the pinned certificate: $why")
        prefs.edit().remove("cerboCERT").apply()
    }

    // What the device told us about itself.
    var deviceName: String
        get() = prefs.getString("cerboNAME", null) ?: ""
        set(value) = prefs.edit().putString("cerboNAME", value).apply()

    var venusVersion: String
        get() = prefs.getString("cerboFIRMWARE", null) ?: ""
        set(value) = prefs.edit().putString("cerboFIRMWARE", value).apply()

    /** Whether the device last reported plain MQTT on the LAN. */
    var mqttOnLan: Boolean
        get() = prefs.getBoolean("cerboMqttOnLan", false)
        set(value) = prefs.edit().putBoolean("cerboMqttOnLan", value).apply()

    /** Whether the device last reported secure MQTT-over-websocket on the LAN. */
    var mqttWssOnLan: Boolean
        get() = prefs.getBoolean("cerboMqttWssOnLan", false)
        set(value) = prefs.edit().putBoolean("cerboMqttWssOnLan", value).apply()

    /** Whether the device last reported the token-pairing capability. */
    var mqttTokenPairing: Boolean
        get() = prefs.getBoolean("cerboMqttTokenPairing", false)
        set(value) = prefs.edit().putBoolean("cerboMqttTokenPairing", value).apply()

    /** Record everything an SSDP discovery told us about a device. */
    fun rememberSsdp(device: SsdpDevice) {
        // Runs first: a new portal id forgets the pinned certificate before anything else is
        // recorded.
        portalId = device.portalId
        // A serial already stored is never overwritten by discovery; only setMachineSerial()
        // replaces it.
        if (device.serial.isNotEmpty() && machineSerial().isEmpty()) {
            setMachineSerial(device.serial)
        }
        // Empty names keep the previous values, but the three capability flags below are
        // overwritten on every discovery.
        if (device.friendlyName.isNotEmpty()) deviceName = device.friendlyName
        if (device.venusVersion.isNotEmpty()) venusVersion = device.venusVersion
        mqttOnLan = device.mqttOnLan
        mqttWssOnLan = device.mqttWssOnLan
        mqttTokenPairing = device.mqttTokenPairing
    }

    /** The device serial number. It is not the portal-id. */
    fun machineSerial(): String = prefs.getString("cerboSERIAL", null) ?: ""

    /** Store the serial; changing it (ignoring case) forgets the pinned certificate. */
    fun setMachineSerial(serial: String) {
        val changed = !serial.equals(machineSerial(), ignoreCase = true)
        prefs.edit().putString("cerboSERIAL", serial).apply()
        if (changed) forgetCertificate("serial changed")
    }

    /**
     * Forget the stored local address (IP and URL), leaving the portal-id
     * and any pinned certificate untouched.
     */
    fun clearLocalAddress() {
        prefs.edit()
            .remove("cerboIP")
            .remove("cerboURL")
            .apply()
    }

    var fallbackEnabled: Boolean
        get() = prefs.getBoolean("vrmFallbackEnabled", true)
        set(value) = prefs.edit().putBoolean("vrmFallbackEnabled", value).apply()

    /** The installations last remembered, or an empty list. */
    fun cachedInstallations(): List<VrmInstallation> {
        // A missing or empty value is read as an empty list. Entries that are not objects are
        // skipped, and missing fields come back as "".
        val raw = prefs.getString(KEY_INSTALLATIONS, "[]").orEmpty().ifEmpty { "[]" }
        val array = JSONArray(raw)
        return (0 until array.length()).mapNotNull { index ->
            array.optJSONObject(index)?.let {
                VrmInstallation(
                    idSite = it.optString("idSite"),
                    name = it.optString("name"),
                    identifier = it.optString("identifier"),
                )
            }
        }
    }

    fun rememberInstallations(list: List<VrmInstallation>) {
        val array = JSONArray()
        for (installation in list) {
            array.put(
                JSONObject()
                    .put("idSite", installation.idSite)
                    .put("name", installation.name)
                    .put("identifier", installation.identifier)
            )
        }
        prefs.edit()
            .putString(KEY_INSTALLATIONS, array.toString())
            .putLong(KEY_INSTALLATIONS_AT, System.currentTimeMillis())
            .apply()
    }

    /**
     * With no timestamp saved the default is 0, so the age equals the current epoch time and
     * always reads as very old.
     */
    fun installationsAge(): Long = System.currentTimeMillis() - prefs.getLong(KEY_INSTALLATIONS_AT, 0L)

    /** True once signed in and a site has been chosen. */
    fun isConfigured(): Boolean = idSite.isNotEmpty() && accessToken() != null

    /** True when the fallback is enabled and configured. */
    fun isUsable(): Boolean = fallbackEnabled && isConfigured()

    // A non-empty identifier also becomes the portal id.
    fun saveInstallation(installation: VrmInstallation) {
        idSite = installation.idSite
        siteName = installation.name
        // An empty identifier keeps the current portal id. A different one forgets the pinned
        // certificate.
        if (installation.identifier.isNotEmpty()) portalId = installation.identifier
    }

    /** Forget the token and all VRM account and site data. */
    fun clear() {
        securePrefs.edit().remove(KEY_ACCESS_TOKEN).apply()
        cachedCiphertext = null
        cachedAccessToken = null

        // Portal id, serial, certificate and device details stay. Removing vrmFallbackEnabled puts
        // it back to its default of true.
        prefs.edit()
            .remove("vrmIdUser")
            .remove("vrmIdAccessToken")
            .remove("vrmAccount")
            .remove("vrmIdSite")
            .remove("vrmSiteName")
            .remove("vrmFallbackEnabled")
            .remove(KEY_INSTALLATIONS)
            .remove(KEY_INSTALLATIONS_AT)
            .apply()
    }

    private fun secretKey(): SecretKey {
        val keyStore = KeyStore.getInstance(ANDROID_KEY_STORE).apply { load(null) }
        (keyStore.getEntry(KEY_ALIAS, null) as? KeyStore.SecretKeyEntry)?.let { return it.secretKey }

        val generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, ANDROID_KEY_STORE)
        generator.init(
            KeyGenParameterSpec.Builder(
                KEY_ALIAS,
                KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT
            )
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setUserAuthenticationRequired(false)
                .setRandomizedEncryptionRequired(true)
                .build()
        )
        return generator.generateKey()
    }

    private fun encrypt(plain: String): String {
        val cipher = Cipher.getInstance(TRANSFORMATION)
        cipher.init(Cipher.ENCRYPT_MODE, secretKey())
        // doFinal appends the 128-bit GCM tag to the body.
        val body = cipher.doFinal(plain.toByteArray(Charsets.UTF_8))
        val iv = cipher.iv

        // The IV length is stored in the first byte, so decrypt need not
        // assume it.
        val blob = ByteArray(1 + iv.size + body.size)
        blob[0] = iv.size.toByte()
        iv.copyInto(blob, 1)
        body.copyInto(blob, 1 + iv.size)

        return Base64.encodeToString(blob, Base64.NO_WRAP)
    }

    private fun decrypt(stored: String): String {
        val blob = Base64.decode(stored, Base64.NO_WRAP)
        val ivLength = blob[0].toInt()
        val iv = blob.copyOfRange(1, 1 + ivLength)
        // The body still carries the GCM tag. doFinal verifies it and throws on mismatch.
        val body = blob.copyOfRange(1 + ivLength, blob.size)

        val cipher = Cipher.getInstance(TRANSFORMATION)
        cipher.init(Cipher.DECRYPT_MODE, secretKey(), GCMParameterSpec(GCM_TAG_BITS, iv))
        return String(cipher.doFinal(body), Charsets.UTF_8)
    }

    companion object {
        private const val TAG = "VRMSTORE"
        private const val KEY_ACCESS_TOKEN = "accessToken"
        private const val KEY_INSTALLATIONS = "vrmInstallations"
        private const val KEY_INSTALLATIONS_AT = "vrmInstallationsAt"
        private const val ANDROID_KEY_STORE = "AndroidKeyStore"

        private const val KEY_ALIAS = "gxDisplayVrmKey"
        private const val TRANSFORMATION = "AES/GCM/NoPadding"
        private const val GCM_TAG_BITS = 128
    }
}
