package com.galteBex.gxDisplay

// Ask VRM for an access token for this user.
internal suspend fun createAccessTokenFor(callback: VrmLogin.Callback): VrmAccessToken =
    VrmApi.createAccessToken(
        VrmAuth.Bearer(callback.token),
        callback.idUser,
        VrmLogin.accessTokenName(),
        VrmLogin.tokenExpiryEpochSeconds(),
    )
