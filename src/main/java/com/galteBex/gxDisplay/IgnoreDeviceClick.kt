/*
 * Device click handler that ignores the tapped device entirely.
 */
package com.galteBex.gxDisplay

internal fun ignoreDeviceClick(device: DiscoveredDevice): Unit = Unit
