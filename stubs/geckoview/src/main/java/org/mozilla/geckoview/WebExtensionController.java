// Plain stand-in for GeckoView (see GeckoSession.java and stubs/geckoview/README.md).
package org.mozilla.geckoview;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/**
 * Registers built-in web extensions. The stand-in runs none: it reads the extension's
 * manifest.json from the app's assets (resource://android/assets/...) and succeeds when its gecko
 * id is the one asked for; a missing manifest or another id fails.
 */
public class WebExtensionController {
    private final GeckoRuntime runtime;

    WebExtensionController(GeckoRuntime runtime) {
        this.runtime = runtime;
    }

    public GeckoResult<WebExtension> ensureBuiltIn(String uri, String id) {
        try {
            if (!uri.startsWith(GeckoSession.ASSETS)) throw new IllegalArgumentException("not a built-in extension: " + uri);
            String folder = GeckoSession.assetPath(uri);
            String manifest;
            try (InputStream in = runtime.getContext().getAssets().open(folder + (folder.endsWith("/") ? "" : "/") + "manifest.json")) {
                manifest = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
            String declared = new JSONObject(manifest).getJSONObject("browser_specific_settings")
                .getJSONObject("gecko").getString("id");
            if (!declared.equals(id)) throw new IllegalArgumentException("manifest at " + uri + " declares " + declared + ", not " + id);
            return GeckoResult.fromValue(new WebExtension());
        } catch (Exception e) {
            return GeckoResult.fromException(e);
        }
    }
}
