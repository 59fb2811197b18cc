/*
 * Turns an integer error code into three fixed display strings: a title, a message and an image
 * path. The code is matched in the constructor against named GeckoView WebRequestError constants
 * and bare integer literals. Any code that is not listed falls back to a generic entry. Nothing is
 * kept apart from the three strings, so an instance is a read-only lookup result.
 */
package com.galteBex.gxDisplay

import org.mozilla.geckoview.WebRequestError

/**
 * The constructor argument is a plain parameter, not a property, so the code itself cannot be read
 * back from an instance. Only the three strings chosen in init remain.
 */
class ErrorTypes(
    type: Int,
) {
    /**
     * Each of the three vals is assigned exactly once, in whichever when branch matches. Kotlin
     * rejects the class if any branch, including else, leaves one of them unassigned, so a new
     * branch must set all three.
     */
    val title: String
    val message: String
    val imagePath: String

    init {
        // Branches are tested from top to bottom, and the first equal value wins. For example, a
        // type of 115 matches only the Offline branch, which gives that title and message and the
        // no_internet image. Any unlisted value, such as a negative number, reaches else.
        when (type) {
            // @formatter:off
            WebRequestError.ERROR_SECURITY_SSL       -> { title = "SSL Security Error"; message = "A security error occurred with SSL."; imagePath = "resource://android/assets/images/mozac_error_lock.svg"}
            // Several codes share one image. Both certificate errors and the port-blocked case use
            // the lock SVG, so the image alone does not identify the code.
            WebRequestError.ERROR_SECURITY_BAD_CERT  -> { title = "Bad Certificate"; message = "The certificate is not trusted."; imagePath = "resource://android/assets/images/mozac_error_lock.svg"}
            WebRequestError.ERROR_NET_INTERRUPT      -> { title = "Network Interrupted"; message = "The network connection was interrupted."; imagePath = "resource://android/assets/images/mozac_error_eye_roll.svg"}
            WebRequestError.ERROR_NET_TIMEOUT        -> { title = "Network Timeout"; message = "The network request timed out."; imagePath = "resource://android/assets/images/mozac_error_asleep.svg"}
            // A bare integer literal is compared with type in the same way as a named constant. A
            // literal equal to a constant listed earlier would therefore never be selected.
            52                                       -> { title = "Corrupted Content"; message = "The content appears to be corrupted."; imagePath = "resource://android/assets/images/mozac_error_shred_file.svg"}
            68                                       -> { title = "Content Crashed"; message = "The content crashed unexpectedly."; imagePath = "resource://android/assets/images/mozac_error_surprised.svg"}
            84                                       -> { title = "Invalid Content Encoding"; message = "The content encoding is invalid."; imagePath = "resource://android/assets/images/mozac_error_surprised.svg"}
            WebRequestError.ERROR_UNKNOWN_HOST       -> { title = "Unknown Host"; message = "The server host could not be found."; imagePath = "resource://android/assets/images/mozac_error_confused.svg"}
            54                                       -> { title = "Unknown Proxy Host"; message = "The proxy host could not be found."; imagePath = "resource://android/assets/images/mozac_error_unplugged.svg"}
            WebRequestError.ERROR_UNKNOWN_PROTOCOL   -> { title = "Unknown Protocol"; message = "An unknown protocol was encountered."; imagePath = "resource://android/assets/images/mozac_error_confused.svg"}
            131                                      -> { title = "Port Blocked"; message = "The connection was blocked due to port restrictions."; imagePath = "resource://android/assets/images/mozac_error_lock.svg"}
            83                                       -> { title = "Unknown Socket Type"; message = "An unknown socket type was encountered."; imagePath = "resource://android/assets/images/mozac_error_confused.svg"}
            147                                      -> { title = "Network Reset"; message = "The network connection was reset."; imagePath = "resource://android/assets/images/mozac_error_unplugged.svg"}
            WebRequestError.ERROR_REDIRECT_LOOP      -> { title = "Redirect Loop"; message = "Too many redirects occurred while trying to load the page."; imagePath = "resource://android/assets/images/mozac_error_surprised.svg"}
            WebRequestError.ERROR_CONNECTION_REFUSED -> { title = "Connection Refused"; message = "The connection was refused by the server."; imagePath = "resource://android/assets/images/mozac_error_confused.svg"}
            // Types 71, 87, 39 and 55, and the else branch, are the only cases that leave
            // imagePath empty.
            71                                       -> { title = "Harmful Content Detected"; message = "This site is reported as containing harmful content."; imagePath = ""}
            87                                       -> { title = "Phishing Detected"; message = "This site is reported as a phishing site."; imagePath = ""}
            39                                       -> { title = "Malware Detected"; message = "This site is reported as containing malware."; imagePath = ""}
            55                                       -> { title = "Unwanted Software Detected"; message = "This site is reported as distributing unwanted software."; imagePath = ""}
            WebRequestError.ERROR_FILE_NOT_FOUND     -> { title = "File Not Found"; message = "The requested file could not be found."; imagePath = "resource://android/assets/images/mozac_error_confused.svg"}
            101                                      -> { title = "File Access Denied"; message = "You do not have permission to access this file."; imagePath = "resource://android/assets/images/mozac_error_question_file.svg"}
            36                                       -> { title = "Unsafe Content Type"; message = "The content type is considered unsafe."; imagePath = "resource://android/assets/images/mozac_error_inspect.svg"}
            38                                       -> { title = "Proxy Connection Refused"; message = "The proxy server refused the connection."; imagePath = "resource://android/assets/images/mozac_error_confused.svg"}
            // This is the only branch that uses the no_internet image. Its message tells the user
            // to check their connection, while the other messages only describe the error.
            115                                      -> { title = "Offline"; message = "You are currently offline. Please check your connection."; imagePath = "resource://android/assets/images/mozac_error_no_internet.svg"}
            WebRequestError.ERROR_MALFORMED_URI      -> { title = "Malformed URI"; message = "The URI is not formatted correctly."; imagePath = "resource://android/assets/images/mozac_error_confused.svg"}
            else                                     -> { title = "Generic Error"; message = "An unknown error occurred."; imagePath = ""}
        }
        // @formatter:on
    }
}
