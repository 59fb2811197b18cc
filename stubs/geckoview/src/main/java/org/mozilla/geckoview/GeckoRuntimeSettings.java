// Plain stand-in for GeckoView (see GeckoSession.java and stubs/geckoview/README.md).
package org.mozilla.geckoview;

/** Runtime settings. The stand-in accepts every setting and ignores it. */
public class GeckoRuntimeSettings {
    public static final int ALLOW_ALL = 1;

    public static final int COLOR_SCHEME_LIGHT = 0;
    public static final int COLOR_SCHEME_DARK = 1;
    public static final int COLOR_SCHEME_SYSTEM = 2;

    GeckoRuntimeSettings() {
    }

    public void setPreferredColorScheme(int scheme) {
    }

    public static class Builder {
        public Builder javaScriptEnabled(boolean enabled) {
            return this;
        }

        public Builder webManifest(boolean enabled) {
            return this;
        }

        public Builder remoteDebuggingEnabled(boolean enabled) {
            return this;
        }

        public Builder aboutConfigEnabled(boolean enabled) {
            return this;
        }

        public Builder consoleOutput(boolean enabled) {
            return this;
        }

        public Builder allowInsecureConnections(int level) {
            return this;
        }

        /**
         * Each call builds a new settings object that keeps nothing from this builder, whereas
         * GeckoView's build returns settings that carry the values chosen on it.
         */
        public GeckoRuntimeSettings build() {
            return new GeckoRuntimeSettings();
        }
    }
}
