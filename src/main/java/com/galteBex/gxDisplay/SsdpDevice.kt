/*
 * Holds a device's portal id, address, description URL, identity details and MQTT flags; every
 * field after the first three defaults to empty or false.
 */
package com.galteBex.gxDisplay

data class SsdpDevice(
    val portalId: String,
    val ipAddress: String,
    val descriptionUrl: String,
    val serial: String = "",
    val friendlyName: String = "",
    val modelName: String = "",
    val modelNumber: String = "",
    val venusVersion: String = "",
    val mqttOnLan: Boolean = false,
    val mqttWssOnLan: Boolean = false,
    val mqttTokenPairing: Boolean = false,
) {
    /**
     * Prefers friendlyName, then "model (serial)", then model, then serial, and finally portalId,
     * which is not checked for emptiness.
     */
    fun displayName(): String =
        when {
            friendlyName.isNotEmpty() -> friendlyName
            modelName.isNotEmpty() && serial.isNotEmpty() -> "$modelName ($serial)"
            modelName.isNotEmpty() -> modelName
            serial.isNotEmpty() -> serial
            else -> portalId
        }
}
