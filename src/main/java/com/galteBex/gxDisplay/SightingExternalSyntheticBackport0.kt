/*
 * Declares an empty class with no fields, methods or behaviour.
 */
package com.galteBex.gxDisplay

class SightingExternalSyntheticBackport0 {
}
