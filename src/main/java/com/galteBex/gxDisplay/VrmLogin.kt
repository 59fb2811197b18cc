package com.galteBex.gxDisplay

import android.net.Uri
import android.os.Build
import java.util.UUID

/**
 * Helpers for the VRM login handshake:
 *
 * 1. The login starts at [LOGIN_URL].
 * 2. VRM redirects back to `victron-connect://vrm-login?idUser=<id>&email=<email>&token=<token>`.
 * 3. The callback is parsed by [parseCallback].
 * 4. The access token created for this device is named by [accessTokenName] and expires at
 *    [tokenExpiryEpochSeconds].
 */
object VrmLogin {
    // VRM page that starts login.
    val LOGIN_URL: String get() = FixedHosts.url("https://vrm.galtebex.com/victron-connect-login")

    // Three years, in seconds.
    private const val TOKEN_LIFETIME_SECONDS = 3L * 365 * 24 * 60 * 60

    // Prefix of the redirect URI that carries the login result.
    private const val CALLBACK_PREFIX = "victron-connect://vrm-login"

    data class Callback(val idUser: String, val email: String, val token: String)

    fun isCallback(uri: String?): Boolean = uri != null && uri.startsWith(CALLBACK_PREFIX)

    /** Parses `victron-connect://vrm-login?idUser=..&email=..&token=..`. Null if not the callback or incomplete. */
    fun parseCallback(uri: String): Callback? {
        if (!isCallback(uri)) return null
        /**
         * A URI without '?' yields an empty query and returns null.
         */
        val query = uri.substringAfter('?', "")
        if (query.isEmpty()) return null
        val params = LinkedHashMap<String, String>()
        for (pair in query.split('&')) {
            // Splits at the first '=', so a value like "abc==" keeps its trailing padding.
            val eq = pair.indexOf('=')
            // Skips pieces with no '=' and pieces with an empty key such as "=x"; empty segments
            // from "&&" also land here.
            if (eq <= 0) continue
            val key = pair.substring(0, eq)
            // Decode any %XX escaping; '+' is left alone so base64 tokens remain intact.
            val value = Uri.decode(pair.substring(eq + 1))
            // A repeated key keeps only its last value.
            params[key] = value
        }
        val idUser = params["idUser"].orEmpty()
        val token = params["token"].orEmpty()
        /**
         * An empty idUser or token counts as missing; email is optional and becomes "".
         */
        if (idUser.isEmpty() || token.isEmpty()) return null
        return Callback(idUser, params["email"].orEmpty(), token)
    }

    /** Access-token name for the token created on this device: "GX Display <model>: <uuid>". */
    fun accessTokenName(): String = "GX Display ${Build.MODEL}: ${UUID.randomUUID()}"

    /** Expiration (epoch seconds) for the access token created on this device: now + three years. */
    fun tokenExpiryEpochSeconds(): Long = System.currentTimeMillis() / 1000 + TOKEN_LIFETIME_SECONDS
}
