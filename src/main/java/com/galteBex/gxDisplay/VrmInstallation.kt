package com.galteBex.gxDisplay

// A VRM installation (site).
data class VrmInstallation(val idSite: String, val name: String, val identifier: String)
