/*
 * Immutable pair holding a token string together with its idAccessToken value.
 */
package com.galteBex.gxDisplay

data class VrmAccessToken(
    val token: String,
    val idAccessToken: String
)
