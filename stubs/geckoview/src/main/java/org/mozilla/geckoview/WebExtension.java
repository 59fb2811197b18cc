// Plain stand-in for GeckoView (see GeckoSession.java and stubs/geckoview/README.md).
package org.mozilla.geckoview;

/** A registered web extension. The stand-in never runs extensions; this only names one. */
public class WebExtension {
    WebExtension() {
    }
}
