/*
 * Exchanges a VRM access token for a JWT string through VrmApi.
 */
package com.galteBex.gxDisplay

suspend fun fetchJwt(auth: VrmAuth.AccessToken): String {
    return VrmApi.jwtFromAccessToken(auth)
}
