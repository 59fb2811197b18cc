// Plain stand-in for GeckoView (see GeckoSession.java and stubs/geckoview/README.md).
package org.mozilla.geckoview;

/**
 * Why a load failed. The code numbers match the ones the app's ErrorTypes switches on;
 * the category numbers are this stand-in's own.
 */
public class WebRequestError extends Exception {
    public static final int ERROR_CATEGORY_UNKNOWN = 1;
    public static final int ERROR_CATEGORY_SECURITY = 2;
    public static final int ERROR_CATEGORY_NETWORK = 3;
    public static final int ERROR_CATEGORY_URI = 4;

    public static final int ERROR_SECURITY_SSL = 34;
    public static final int ERROR_NET_INTERRUPT = 35;
    public static final int ERROR_UNKNOWN_HOST = 37;
    public static final int ERROR_SECURITY_BAD_CERT = 50;
    public static final int ERROR_NET_TIMEOUT = 51;
    public static final int ERROR_MALFORMED_URI = 53;
    public static final int ERROR_CONNECTION_REFUSED = 67;
    public static final int ERROR_UNKNOWN_PROTOCOL = 69;
    public static final int ERROR_FILE_NOT_FOUND = 85;
    public static final int ERROR_REDIRECT_LOOP = 99;

    public final int code;
    public final int category;

    WebRequestError(int code, int category) {
        super("load error " + code + " (category " + category + ")");
        this.code = code;
        this.category = category;
    }
}
