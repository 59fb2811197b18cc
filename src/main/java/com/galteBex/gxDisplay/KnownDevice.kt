package com.galteBex.gxDisplay

/**
 * With both ids left at their empty defaults, isAbout never matches and isUsable is false.
 */
data class KnownDevice(
    val serial: String = "",
    val portalId: String = "",
    val name: String = "",
    val idSite: String = "",
    val source: IdentitySource = IdentitySource.LOCAL,
) {
    // Matches on either id, case-insensitively; a blank id is ignored.
    fun isAbout(serial: String, portalId: String) =
        (serial.isNotEmpty() && serial.equals(this.serial, true)) ||
            (portalId.isNotEmpty() && portalId.equals(this.portalId, true))

    // Usable once either id is set.
    val isUsable: Boolean get() = serial.isNotEmpty() || portalId.isNotEmpty()
}
