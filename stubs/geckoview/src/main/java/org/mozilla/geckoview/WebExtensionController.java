// Plain stand-in for GeckoView (see GeckoSession.java and stubs/geckoview/README.md).
package org.mozilla.geckoview;

/** Registers built-in web extensions. The stand-in loads nothing: every call succeeds at once. */
public class WebExtensionController {
    WebExtensionController() {
    }

    public GeckoResult<WebExtension> ensureBuiltIn(String uri, String id) {
        return GeckoResult.fromValue(new WebExtension());
    }
}
