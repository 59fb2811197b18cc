package com.galteBex.gxDisplay

// x-authorization header value for a VRM request.
sealed class VrmAuth {
    data class Bearer(val token: String) : VrmAuth()
    data class AccessToken(val token: String) : VrmAuth()

    /**
     * The when is exhaustive over the sealed subclasses, so a new subclass must add its scheme
     * here.
     */
    fun headerValue(): String = when (this) {
        is Bearer -> "Bearer $token"
        is AccessToken -> "Token $token"
    }
}
