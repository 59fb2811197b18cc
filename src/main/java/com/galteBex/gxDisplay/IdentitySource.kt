package com.galteBex.gxDisplay

// Where a device's identity came from.
enum class IdentitySource { VRM, LOCAL }
