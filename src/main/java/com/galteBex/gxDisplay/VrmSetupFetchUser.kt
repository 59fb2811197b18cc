/*
 * Loads the VrmUser for an access token by suspending on VrmApi.me.
 */
package com.galteBex.gxDisplay

suspend fun fetchUser(auth: VrmAuth.AccessToken): VrmUser {
    return VrmApi.me(auth)
}
