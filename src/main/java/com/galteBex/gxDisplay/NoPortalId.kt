/*
 * Maps every serial to an empty string, never reading its argument.
 */
package com.galteBex.gxDisplay

internal fun noPortalId(serial: String): String = ""
