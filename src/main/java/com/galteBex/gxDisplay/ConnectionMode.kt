package com.galteBex.gxDisplay

/**
 * The connection modes
 * - Local: The display is connected to the local network of the GX device.
 * - VRM: The display is connected to VRM Portal over the Internet.
 */
enum class ConnectionMode {
    /**
     * These are the only two modes, so a when over them needs no else branch.
     */
    LOCAL,
    VRM,
}
