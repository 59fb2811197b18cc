package com.galteBex.gxDisplay

import android.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * VRM-first pairing.
 *
 * The portal ID identifies the installation, but the pairing target is the
 * concrete gateway serial reported by VRM for that installation.
 */
object VrmPairing {
    private const val FRESH_ENOUGH_MS = 5 * 60 * 1000L
    private const val TAG = "VRMPAIRING"

    suspend fun listInstallations(
        store: VrmStore,
        auth: VrmAuth,
        /**
         * @param maxAgeMs how fresh the cache must be. Zero asks unconditionally.
         * @return the installations that are usable.
         */
        maxAgeMs: Long = FRESH_ENOUGH_MS,
    ): List<VrmInstallation> {
        val cached = store.cachedInstallations()
        // An empty cache is never treated as fresh. With a maxAgeMs of zero the age check fails
        // for any non-negative age, so VRM is always asked.
        if (cached.isNotEmpty() && store.installationsAge() < maxAgeMs) {
            return cached
        }
        return try {
            val fresh = withContext(Dispatchers.IO) {
                VrmApi.installations(auth, store.idUser)
            }
            store.rememberInstallations(fresh)
            fresh
        } catch (e: Exception) {
            Log.d(TAG, "could not list installations, keeping ${cached.size} from cache: ${e.message}")
            // On failure the cache is returned even if stale or empty, and it is left as it was.
            cached
        }
    }

    /**
     * Saves the installation and asks VRM which gateway it exposes. Adopting a
     * site that belongs to a different GX drops the local pairing, so the new
     * site is not addressed at the old GX.
     *
     * @return the gateway serial known for [installation], when VRM has one.
     */
    suspend fun adopt(
        store: VrmStore,
        auth: VrmAuth,
        installation: VrmInstallation,
        registry: DeviceRegistry? = null,
    ): String? {
        // Captured before the save, so the checks below compare against the pairing that existed
        // before this call.
        val previousPortalId = store.portalId
        val previousSerial = store.machineSerial()
        store.saveInstallation(installation)

        // A different portal id means the adopted site is another GX: the
        // stored serial and local address belong to the old one.
        val changedGateway = installation.identifier.isNotEmpty()
            && previousPortalId.isNotEmpty()
            && !installation.identifier.equals(previousPortalId, ignoreCase = true)
        // An empty portal id on either side never counts as a change, so a first adoption keeps
        // the stored serial.
        if (changedGateway) {
            Log.w(TAG, "installation ${installation.idSite} is a different GX ($previousPortalId -> " +
                "${installation.identifier}), dropping the local pairing")
            store.setMachineSerial("")
            store.clearLocalAddress()
        }

        // A failed or empty VRM answer yields null, which leaves the stored serial and address as
        // they are, unless they were cleared above.
        val gatewaySerial = try {
            withContext(Dispatchers.IO) {
                VrmApi.gatewayIdentities(auth, installation.idSite)
                    .map { it.first }
                    .firstOrNull { it.isNotBlank() }
            }
        } catch (e: Exception) {
            Log.d(TAG, "could not read the gateway of site ${installation.idSite}: ${e.message}")
            null
        }

        // changedGateway forces the rewrite even when the serial matches the old one, because the
        // stored serial was blanked above.
        if (!gatewaySerial.isNullOrBlank()) {
            // A different gateway invalidates whatever was cached for the
            // previous one.
            if (!gatewaySerial.equals(previousSerial, ignoreCase = true) || changedGateway) {
                Log.d(TAG, "site ${installation.idSite} gateway is $gatewaySerial, " +
                    "was ${previousSerial.ifEmpty { "unknown" }}")
                store.setMachineSerial(gatewaySerial)
                store.clearLocalAddress()
            }
        } else {
            Log.d(TAG, "VRM reports no gateway serial for site ${installation.idSite}")
        }

        if (registry != null) {
            // With no serial from VRM, the registry receives an empty string.
            registry.remember(
                gatewaySerial.orEmpty(),
                installation.identifier,
                installation.name,
                installation.idSite,
                IdentitySource.VRM,
            )
        }
        // Set whether or not a gateway serial was found.
        store.fallbackEnabled = true
        return gatewaySerial
    }

    /**
     * Fills in the gateway serial of the installations that do not have it yet,
     * with one VRM call per such installation.
     */
    suspend fun learnGatewaySerials(
        registry: DeviceRegistry,
        auth: VrmAuth,
        installations: List<VrmInstallation>,
    ) {
        // Sites are queried one after another, and a failing site is logged and skipped without
        // stopping the rest.
        installations.forEach { installation ->
            if (registry.needsSerialFor(installation.identifier)) {
                try {
                    val serial = withContext(Dispatchers.IO) {
                        VrmApi.gatewayIdentities(auth, installation.idSite)
                            .map { it.first }
                            .firstOrNull { it.isNotBlank() }
                    }
                    // When no non-blank serial comes back, the registry is left unchanged, so a
                    // later call asks again.
                    if (serial != null) {
                        Log.d(TAG, "site ${installation.idSite} (${installation.identifier}) is $serial")
                        registry.remember(serial, installation.identifier,
                            installation.name, installation.idSite, IdentitySource.VRM)
                    }
                } catch (e: Exception) {
                    Log.d(TAG, "system-overview failed for site ${installation.idSite}: ${e.message}")
                }
            }
        }
    }
}
