package com.galteBex.gxDisplay

/** Resolves a key to the portal id the device registry holds for it. */
internal class PortalIdLookup(private val registry: DeviceRegistry) : (String) -> String? {
    /**
     * A null from the registry is passed on unchanged.
     */
    override fun invoke(key: String): String? = registry.portalIdFor(key)
}
