package com.galteBex.gxDisplay

/** A VRM user: its id and e-mail address. */
data class VrmUser(val idUser: String, val email: String)
