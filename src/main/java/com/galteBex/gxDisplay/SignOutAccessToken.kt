package com.galteBex.gxDisplay

// Delete the access token at VRM.
internal suspend fun signOutAccessToken(token: VrmAuth.AccessToken, idUser: String, idAccessToken: String) {
    // Only the remote token is deleted; local state is untouched here.
    VrmApi.deleteAccessToken(token, idUser, idAccessToken)
}
