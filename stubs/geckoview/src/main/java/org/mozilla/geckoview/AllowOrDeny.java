// Plain stand-in for GeckoView (see GeckoSession.java and stubs/geckoview/README.md).
package org.mozilla.geckoview;

/** The answer a NavigationDelegate gives to a load request. */
public enum AllowOrDeny {
    ALLOW,
    DENY
}
