package com.galteBex.gxDisplay

/// One unit the app can reach, found on the local network, on VRM, or both.
data class DiscoveredDevice(
    val ipAddress: String = "",
    val serial: String = "",
    val portalId: String = "",
    val name: String = "",
    val idSite: String = "",
    val siteName: String = "",
) {
    /**
     * Reachability is inferred only from which fields are filled: an IP means local, and a site id
     * means VRM.
     */
    val onThisNetwork: Boolean get() = ipAddress.isNotEmpty()
    val onVrm: Boolean get() = idSite.isNotEmpty()

    /**
     * Falls back through the fields in this order. With only portalId set, the title is the
     * portalId, and with all fields empty it is an empty string.
     */
    fun title(): String = siteName.ifEmpty { name.ifEmpty { serial.ifEmpty { ipAddress.ifEmpty { portalId } } } }

    /// Where this unit can be reached from.
    fun reach(): String = when {
        onThisNetwork && onVrm -> "on this network  ·  VRM"
        onThisNetwork -> "on this network"
        onVrm -> "VRM"
        else -> ""
    }

    /// The non-empty identifiers of this unit, joined for display.
    fun identity(): String = listOf(ipAddress, serial, portalId, if (idSite.isEmpty()) "" else "site $idSite")
        .filter { it.isNotEmpty() }.joinToString("  ·  ")
}
