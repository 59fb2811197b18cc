package com.galteBex.gxDisplay

import android.util.Log
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL

/**
 * Minimal REST client for the subset of the Victron VRM API this app uses,
 * built on HttpURLConnection.
 *
 * Authentication headers use the x-authorization scheme:
 *   bearer token -> "Bearer <token>"
 *   access token -> "Token <token>"
 *
 * Every call blocks, so callers must invoke these from a background thread.
 */
object VrmApi {

    private const val BASE_URL = "https://vrmapi.galtebex.com/v2"
    private const val CONNECT_TIMEOUT_MS = 10_000
    private const val READ_TIMEOUT_MS = 20_000
    /**
     * Caps the system-overview lookups in matchInstallation at one request per site. Each lookup
     * can wait up to 10 s to connect and 20 s per read, so a full scan can block for minutes.
     */
    private const val MAX_INSTALLATIONS_TO_SCAN = 25
    private const val TAG = "VRMAPI"

    // GET /users/me: resolves the user id.
    fun me(auth: VrmAuth): VrmUser {
        val root = request("GET", "/users/me", auth, null)
        val user = root.optJSONObject("user") ?: throw VrmApiException("VRM returned no user")
        val id = scalarToString(user, "id")
        // The id is interpolated into later request paths, so an empty id is rejected here rather
        // than producing a malformed path.
        if (id.isEmpty()) throw VrmApiException("VRM returned no user id")
        return VrmUser(idUser = id, email = user.optString("email", ""))
    }

    // POST /users/{idUser}/accesstokens/create
    fun createAccessToken(
        bearer: VrmAuth.Bearer,
        idUser: String,
        name: String,
        expiryEpochSeconds: Long,
    ): VrmAccessToken {
        val body = JSONObject().put("name", name).put("expiry", expiryEpochSeconds)
        val root = request("POST", "/users/$idUser/accesstokens/create", bearer, body)
        val token = root.optString("token", "")
        // idAccessToken falls back to empty, and deleteAccessToken needs it to revoke this token.
        if (token.isEmpty()) throw VrmApiException("VRM did not return an access token")
        return VrmAccessToken(token = token, idAccessToken = root.optString("idAccessToken", ""))
    }

    // DELETE /users/{idUser}/accesstokens/{idAccessToken}
    fun deleteAccessToken(auth: VrmAuth, idUser: String, idAccessToken: String) {
        request("DELETE", "/users/$idUser/accesstokens/$idAccessToken", auth, null)
    }

    // Exchanges an access token for a JWT. Tries GET first and retries as POST
    // when GET is answered with 404/405.
    fun jwtFromAccessToken(auth: VrmAuth): String {
        val root = try {
            request("GET", "/auth/jwt-from-access-token", auth, null)
        } catch (e: VrmApiException) {
            // Transport failures carry statusCode 0 and are rethrown here, so only an HTTP 404/405
            // triggers the POST retry.
            if (e.statusCode != 404 && e.statusCode != 405) throw e
            Log.d(TAG, "jwt-from-access-token rejected GET (${e.statusCode}), retrying as POST")
            // An empty object is sent so the POST carries a JSON body and Content-Type.
            request("POST", "/auth/jwt-from-access-token", auth, JSONObject())
        }
        // Tolerate both the wrapped ({records:{token}}) and flattened ({token}) shapes.
        val token = firstNonEmpty(root, "token", "jwt", "access_token")
        if (token.isEmpty()) throw VrmApiException("VRM did not return a JWT")
        return token
    }

    // GET /users/{idUser}/installations: the sites this account can reach.
    fun installations(auth: VrmAuth, idUser: String): List<VrmInstallation> {
        val root = request("GET", "/users/$idUser/installations", auth, null)
        val records = root.optJSONArray("records") ?: JSONArray()
        val result = ArrayList<VrmInstallation>()
        for (i in 0 until records.length()) {
            val item = records.optJSONObject(i) ?: continue
            val idSite = scalarToString(item, "idSite")
            // Records without an idSite are dropped, because every later per-site call needs it.
            if (idSite.isEmpty()) continue
            result.add(
                VrmInstallation(
                    idSite = idSite,
                    name = item.optString("name", "Installation $idSite"),
                    identifier = item.optString("identifier", ""),
                ),
            )
        }
        return result
    }

    // POST /users/{idUser}/get-site-id: maps a Gateway id to its site id.
    @Throws(JSONException::class)
    fun siteIdForIdentifier(auth: VrmAuth, idUser: String, identifier: String): String? {
        val body = JSONObject().put("installation_identifier", identifier)
        return try {
            val root = request("POST", "/users/$idUser/get-site-id", auth, body)
            // A missing records object or site_id yields null, and so does a failed request, which
            // is logged rather than thrown.
            root.optJSONObject("records")?.let { scalarToString(it, "site_id") }
        } catch (e: VrmApiException) {
            Log.d(TAG, "get-site-id failed for $identifier: ${e.message}")
            null
        }
        ?.takeIf { it.isNotEmpty() }
    }

    // GET /installations/{idSite}/system-overview: the site's devices as
    // (machineSerialNumber, identifier) pairs; devices with neither value are skipped.
    fun gatewayIdentities(auth: VrmAuth, idSite: String): List<Pair<String, String>> {
        val root = request("GET", "/installations/$idSite/system-overview", auth, null)
        val devices = root.optJSONObject("records")?.optJSONArray("devices") ?: JSONArray()
        return (0 until devices.length()).mapNotNull { i ->
            val device = devices.optJSONObject(i) ?: return@mapNotNull null
            val serial = device.optString("machineSerialNumber", "")
            val identifier = device.optString("identifier", "")
            if (serial.isNotEmpty() || identifier.isNotEmpty()) {
                Pair(serial, identifier)
            } else {
                null
            }
        }
    }

    // Finds the installation that owns this Gateway: first by the GX portal id, then by the
    // gateway identity probed through system-overview. Returns null when nothing matches.
    fun matchInstallation(
        auth: VrmAuth,
        installations: List<VrmInstallation>,
        portalId: String?,
        machineSerial: String?,
    ): VrmInstallation? {
        // Matching trims and ignores case. A blank portal id skips this step, so installations
        // with empty identifiers can never match.
        val wantedPortal = portalId?.trim()?.lowercase().orEmpty()
        if (wantedPortal.isNotEmpty()) {
            installations.firstOrNull { it.identifier.trim().lowercase() == wantedPortal }?.let {
                Log.d(TAG, "matched installation ${it.idSite} by portal id")
                return it
            }
        }

        val wantedSerial = machineSerial?.trim()?.lowercase().orEmpty()
        // With no serial there is nothing to probe, so no per-site requests are made.
        if (wantedSerial.isEmpty()) return null

        for (installation in installations.take(MAX_INSTALLATIONS_TO_SCAN)) {
            val identities = try {
                gatewayIdentities(auth, installation.idSite)
            } catch (e: Exception) {
                Log.d(TAG, "system-overview failed for site ${installation.idSite}: ${e.message}")
                continue
            }
            // wantedSerial is non-empty here, so an empty serial or identifier field never
            // matches.
            val owned = identities.any { (serial, identifier) ->
                serial.trim().lowercase() == wantedSerial ||
                    // A gateway may be identified by either field.
                    identifier.trim().lowercase() == wantedSerial
            }
            if (owned) {
                Log.d(TAG, "matched installation ${installation.idSite} by gateway serial")
                return installation
            }
        }

        // Reached only when nothing matched, so this warns that the owner may be among the
        // unscanned sites.
        if (installations.size > MAX_INSTALLATIONS_TO_SCAN) {
            Log.w(
                TAG,
                "only the first $MAX_INSTALLATIONS_TO_SCAN of ${installations.size} " +
                    "installations were scanned for the gateway serial",
            )
        }
        return null
    }

    // ---- Transport -----------------------------------------------------------

    private fun request(method: String, path: String, auth: VrmAuth?, body: JSONObject?): JSONObject {
        val connection = URL(FixedHosts.url(BASE_URL) + path).openConnection() as HttpURLConnection
        try {
            connection.requestMethod = method
            connection.connectTimeout = CONNECT_TIMEOUT_MS
            connection.readTimeout = READ_TIMEOUT_MS
            connection.setRequestProperty("Accept", "application/json")
            connection.setRequestProperty("User-Agent", "gxDisplay/v2.0beta1")
            auth?.let { connection.setRequestProperty("x-authorization", it.headerValue()) }
            if (body != null) {
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json")
                connection.outputStream.use { it.write(body.toString().toByteArray()) }
            }

            val status = connection.responseCode
            // Non-2xx bodies come from errorStream, which can be null. readAll turns null or an
            // unreadable body into "".
            val payload = readAll(if (status in 200..299) connection.inputStream else connection.errorStream)
            Log.d(TAG, "$method $path -> $status")
            val parsed = parse(payload)

            // The status is checked before the JSON check, so a non-JSON error body still reports
            // "HTTP <status>".
            if (status !in 200..299) {
                throw VrmApiException(errorMessage(parsed, status), status)
            }
            if (parsed == null) throw VrmApiException("VRM returned a non JSON response", status)
            // A 2xx response can still carry success:false.
            if (parsed.has("success") && !parsed.optBoolean("success", true)) {
                throw VrmApiException(errorMessage(parsed, status), status)
            }
            return parsed
        } catch (e: VrmApiException) {
            // Rethrown unchanged so statusCode survives for callers such as jwtFromAccessToken.
            throw e
        } catch (e: Exception) {
            // IO, timeout and other failures are wrapped with statusCode 0.
            throw VrmApiException(e.message ?: e.javaClass.simpleName)
        } finally {
            connection.disconnect()
        }
    }

    private fun readAll(stream: InputStream?): String {
        if (stream == null) return ""
        return try {
            stream.bufferedReader().use { it.readText() }
        } catch (_: Exception) {
            ""
        }
    }

    private fun parse(payload: String): JSONObject? =
        try {
            if (payload.isBlank()) null else JSONObject(payload)
        } catch (_: Exception) {
            null
        }

    /**
     * Precedence is "errors" text, then each "errors" entry, then "error", then the bare HTTP
     * status.
     */
    private fun errorMessage(json: JSONObject?, status: Int): String {
        if (json == null) return "HTTP $status"
        val errors = json.optString("errors", "")
        if (errors.isNotEmpty()) return errors
        // "errors" can also arrive as an object keyed by field name; list each entry
        // instead of falling back to the generic HTTP status.
        json.optJSONObject("errors")?.let { errorsObject ->
            val details = mutableListOf<String>()
            val keys = errorsObject.keys()
            while (keys.hasNext()) {
                val key = keys.next()
                details.add("$key: ${errorsObject.optString(key, "")}")
            }
            if (details.isNotEmpty()) return details.joinToString(", ")
        }
        json.optString("error", "").takeIf { it.isNotEmpty() }?.let { return it }
        return "HTTP $status"
    }

    private fun scalarToString(json: JSONObject, key: String): String {
        // Numbers are stringified, e.g. {"id": 42} gives "42". Absent or JSON null gives "".
        if (!json.has(key) || json.isNull(key)) return ""
        return json.opt(key)?.toString() ?: ""
    }

    private fun firstNonEmpty(json: JSONObject, vararg keys: String): String {
        for (key in keys) {
            val direct = json.optString(key, "")
            if (direct.isNotEmpty()) return direct
            // Keys are tried in order, each first at top level and then inside records. A
            // top-level "jwt" therefore loses to records.token.
            json.optJSONObject("records")?.optString(key, "")?.takeIf { it.isNotEmpty() }?.let {
                return it
            }
        }
        return ""
    }
}
