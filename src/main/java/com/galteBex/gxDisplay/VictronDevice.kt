/*
 * Immutable device record holding serial, URL path and IP address, with status flags defaulting to
 * false.
 */
package com.galteBex.gxDisplay

data class VictronDevice(
    val serial: String,
    val urlPath: String,
    val ipAddress: String,
    val found: Boolean = false,
    val isOnline: Boolean = false,
    val resolvedAtMs: Long = 0L
)
