package com.galteBex.gxDisplay

/** A URL with the session token removed: everything from `#gxjwt=` on is replaced by
 * `#gxjwt=<redacted>`, so the host stays readable while the token does not appear. */
fun redactedUrl(url: String?): String {
    if (url == null) return ""
    // Only the first marker counts, and everything after it is dropped.
    val marker = url.indexOf("#gxjwt=")
    if (marker < 0) return url
    return url.substring(0, marker) + "#gxjwt=<redacted>"
}
