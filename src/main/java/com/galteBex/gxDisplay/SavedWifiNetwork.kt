/*
 * Pairs a numeric network id with its SSID as a value.
 */
package com.galteBex.gxDisplay

data class SavedWifiNetwork(
    val networkId: Int,
    val ssid: String,
)
