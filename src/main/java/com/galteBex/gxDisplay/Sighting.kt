/*
 * Holds a serial and an age in milliseconds, compared by value.
 */
package com.galteBex.gxDisplay

data class Sighting(val serial: String, val ageMs: Long)
