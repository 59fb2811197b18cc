package com.galteBex.gxDisplay

/**
 * Maps an integer error type to a title, a message and an image path. Each val is given a value in
 * every branch of the when, which lets them stay val without initializers.
 */
class ErrorTypes(
    type: Int,
) {
    /**
     * Despite the Res suffix, these hold literal display text, not resource ids.
     */
    val titleRes: String
    val messageRes: String
    val imageNameRes: String

    init {
        // Branch order does not affect the result, because every listed value is a distinct
        // constant. A second branch for a value that is already listed would be unreachable, since
        // when takes the first match. Any branch that leaves one of the three vals unset fails to
        // compile.
        when (type) {
            // @formatter:off
            34                                -> { titleRes = "SSL Security Error"; messageRes = "A security error occurred with SSL."; imageNameRes = "resource://android/assets/images/mozac_error_lock.svg"}
            50                                -> { titleRes = "Bad Certificate"; messageRes = "The certificate is not trusted."; imageNameRes = "resource://android/assets/images/mozac_error_lock.svg"}
            35                                -> { titleRes = "Network Interrupted"; messageRes = "The network connection was interrupted."; imageNameRes = "resource://android/assets/images/mozac_error_eye_roll.svg"}
            51                                -> { titleRes = "Network Timeout"; messageRes = "The network request timed out."; imageNameRes = "resource://android/assets/images/mozac_error_asleep.svg"}
            52                                -> { titleRes = "Corrupted Content"; messageRes = "The content appears to be corrupted."; imageNameRes = "resource://android/assets/images/mozac_error_shred_file.svg"}
            68                                -> { titleRes = "Content Crashed"; messageRes = "The content crashed unexpectedly."; imageNameRes = "resource://android/assets/images/mozac_error_surprised.svg"}
            84                                -> { titleRes = "Invalid Content Encoding"; messageRes = "The content encoding is invalid."; imageNameRes = "resource://android/assets/images/mozac_error_surprised.svg"}
            37                                -> { titleRes = "Unknown Host"; messageRes = "The server host could not be found."; imageNameRes = "resource://android/assets/images/mozac_error_confused.svg"}
            54                                -> { titleRes = "Unknown Proxy Host"; messageRes = "The proxy host could not be found."; imageNameRes = "resource://android/assets/images/mozac_error_unplugged.svg"}
            69                                -> { titleRes = "Unknown Protocol"; messageRes = "An unknown protocol was encountered."; imageNameRes = "resource://android/assets/images/mozac_error_confused.svg"}
            // Types 131 and 147 are the only listed values above 115.
            131                               -> { titleRes = "Port Blocked"; messageRes = "The connection was blocked due to port restrictions."; imageNameRes = "resource://android/assets/images/mozac_error_lock.svg"}
            83                                -> { titleRes = "Unknown Socket Type"; messageRes = "An unknown socket type was encountered."; imageNameRes = "resource://android/assets/images/mozac_error_confused.svg"}
            147                               -> { titleRes = "Network Reset"; messageRes = "The network connection was reset."; imageNameRes = "resource://android/assets/images/mozac_error_unplugged.svg"}
            99                                -> { titleRes = "Redirect Loop"; messageRes = "Too many redirects occurred while trying to load the page."; imageNameRes = "resource://android/assets/images/mozac_error_surprised.svg"}
            67                                -> { titleRes = "Connection Refused"; messageRes = "The connection was refused by the server."; imageNameRes = "resource://android/assets/images/mozac_error_confused.svg"}
            // Types 71, 87, 39 and 55, and the else branch, are the only cases that leave
            // imageNameRes empty.
            71                                -> { titleRes = "Harmful Content Detected"; messageRes = "This site is reported as containing harmful content."; imageNameRes = ""}
            87                                -> { titleRes = "Phishing Detected"; messageRes = "This site is reported as a phishing site."; imageNameRes = ""}
            39                                -> { titleRes = "Malware Detected"; messageRes = "This site is reported as containing malware."; imageNameRes = ""}
            55                                -> { titleRes = "Unwanted Software Detected"; messageRes = "This site is reported as distributing unwanted software."; imageNameRes = ""}
            85                                -> { titleRes = "File Not Found"; messageRes = "The requested file could not be found."; imageNameRes = "resource://android/assets/images/mozac_error_confused.svg"}
            101                               -> { titleRes = "File Access Denied"; messageRes = "You do not have permission to access this file."; imageNameRes = "resource://android/assets/images/mozac_error_question_file.svg"}
            36                                -> { titleRes = "Unsafe Content Type"; messageRes = "The content type is considered unsafe."; imageNameRes = "resource://android/assets/images/mozac_error_inspect.svg"}
            38                                -> { titleRes = "Proxy Connection Refused"; messageRes = "The proxy server refused the connection."; imageNameRes = "resource://android/assets/images/mozac_error_confused.svg"}
            115                               -> { titleRes = "Offline"; messageRes = "You are currently offline. Please check your connection."; imageNameRes = "resource://android/assets/images/mozac_error_no_internet.svg"}
            // Zero, negative numbers and any unlisted type all fall through to the else branch.
            53                                -> { titleRes = "Malformed URI"; messageRes = "The URI is not formatted correctly."; imageNameRes = "resource://android/assets/images/mozac_error_confused.svg"}
            else                              -> { titleRes = "Generic Error"; messageRes = "An unknown error occurred."; imageNameRes = ""}
        }
        // @formatter:on
    }
}
