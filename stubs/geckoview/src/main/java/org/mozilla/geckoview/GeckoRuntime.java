// Plain stand-in for GeckoView (see GeckoSession.java and stubs/geckoview/README.md).
package org.mozilla.geckoview;

import android.content.Context;

/** The runtime sessions open on. Here it only keeps the application context and the settings. */
public class GeckoRuntime {
    private final Context context;
    private final GeckoRuntimeSettings settings;
    private final WebExtensionController webExtensionController = new WebExtensionController(this);

    private GeckoRuntime(Context context, GeckoRuntimeSettings settings) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        this.settings = settings;
    }

    public static GeckoRuntime create(Context context) {
        return create(context, new GeckoRuntimeSettings.Builder().build());
    }

    public static GeckoRuntime create(Context context, GeckoRuntimeSettings settings) {
        return new GeckoRuntime(context, settings);
    }

    public GeckoRuntimeSettings getSettings() {
        return settings;
    }

    public WebExtensionController getWebExtensionController() {
        return webExtensionController;
    }

    Context getContext() {
        return context;
    }
}
