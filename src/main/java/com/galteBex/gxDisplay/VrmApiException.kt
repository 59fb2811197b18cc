/*
 * Carries a VrmApi failure message with its HTTP status, or 0 when no status applies.
 */
package com.galteBex.gxDisplay

class VrmApiException(message: String, val statusCode: Int = 0) : Exception(message)
