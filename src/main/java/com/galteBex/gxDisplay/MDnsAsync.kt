package com.galteBex.gxDisplay

import java.net.InetAddress
import java.net.NetworkInterface
import java.net.SocketException

@Throws(SocketException::class)
fun getLocalIpAddress(): InetAddress? {
    for (networkInterface in NetworkInterface.getNetworkInterfaces()) {
        for (inetAddress in networkInterface.inetAddresses) {
            if (!inetAddress.isLoopbackAddress && inetAddress.isSiteLocalAddress && inetAddress != null) {
                return inetAddress // Found a site-local (private) IP address
            }
        }
    }
    return null
}
