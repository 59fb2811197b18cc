/*
 * Keeps one GeckoView runtime and one browser session for the whole process, both created lazily
 * on first request. The first call to get builds the runtime with JavaScript, web manifests,
 * remote debugging and about:config turned on, then asks its extension controller to install four
 * built-in extensions from the app's assets, with each outcome going only to the log.
 * getOrCreateSession hands every caller the same GeckoSession until dismissSession closes and
 * drops it. applyColorScheme goes through get, so calling it first also creates the runtime.
 */
package com.galteBex.gxDisplay

import android.content.Context
import android.util.Log
import com.galteBex.gxDisplay.ui.theme.ThemeMode
import org.mozilla.geckoview.GeckoRuntime
import org.mozilla.geckoview.GeckoRuntimeSettings
import org.mozilla.geckoview.GeckoSession

/**
 * Process-wide GeckoView singleton.
 *
 * Holds the shared GeckoRuntime, which is created once together with the
 * built-in web extensions, and a single shared GeckoSession.
 */
object GeckoSingleton {

    /**
     * Null until the first get call; after that every caller receives this same runtime, and
     * nothing in this object resets it.
     */
    private var instance: GeckoRuntime? = null

    /**
     * Each ID is paired with a resource URI under the APK's assets/extensions folder, and
     * ensureBuiltIn installs the extension found at that URI under that ID.
     */
    private const val VRM_TOKEN_EXTENSION_ID = "vrmtoken@galtebex.com"
    private const val VRM_TOKEN_EXTENSION_URI =
        "resource://android/assets/extensions/vrmtoken/"

    private const val GX_SESSION_EXTENSION_ID = "gxsession@galtebex.com"
    private const val GX_SESSION_EXTENSION_URI =
        "resource://android/assets/extensions/gxsession/"

    private const val GX_MQTT_EXTENSION_ID = "gxmqtt@galtebex.com"
    private const val GX_MQTT_EXTENSION_URI =
        "resource://android/assets/extensions/gxmqtt/"

    private const val GX_WASM_EXTENSION_ID = "gxwasm@galtebex.com"
    private const val GX_WASM_EXTENSION_URI = "resource://android/assets/extensions/gxwasm/"

    fun get(context: Context): GeckoRuntime {

        if (instance == null) {

            val runtimeSettings = GeckoRuntimeSettings.Builder()
                .javaScriptEnabled(true)
                .webManifest(true)
                .remoteDebuggingEnabled(true)
                .aboutConfigEnabled(true)
                .consoleOutput(false)
                .allowInsecureConnections(GeckoRuntimeSettings.ALLOW_ALL)
                .build()

            // Created only on this first pass; every later call skips the whole block and returns
            // the cached runtime.
            instance = GeckoRuntime.create(context, runtimeSettings)

            // ensureBuiltIn returns a GeckoResult, so each registration completes asynchronously
            // after get has already returned; a failure is only logged, and the runtime stays in
            // use without that extension.
            instance!!.webExtensionController
                .ensureBuiltIn(VRM_TOKEN_EXTENSION_URI, VRM_TOKEN_EXTENSION_ID)
                .accept(
                    {
                        Log.d("GeckoViewDebug", "vrmtoken extension registered")
                    },
                    { e ->
                        Log.e("GeckoViewDebug", "vrmtoken extension failed", e)
                    }
                )

            instance!!.webExtensionController
                .ensureBuiltIn(GX_SESSION_EXTENSION_URI, GX_SESSION_EXTENSION_ID)
                .accept(
                    {
                        Log.d("GeckoViewDebug", "gxsession extension registered")
                    },
                    { e ->
                        Log.e("GeckoViewDebug", "gxsession extension failed", e)
                    }
                )

            instance!!.webExtensionController
                .ensureBuiltIn(GX_MQTT_EXTENSION_URI, GX_MQTT_EXTENSION_ID)
                .accept(
                    {
                        Log.d("GeckoViewDebug", "gxmqtt extension registered")
                    },
                    { e ->
                        Log.e("GeckoViewDebug", "gxmqtt extension failed", e)
                    }
                )

            instance!!.webExtensionController
                .ensureBuiltIn(GX_WASM_EXTENSION_URI, GX_WASM_EXTENSION_ID)
                .accept(
                    {
                        Log.d("GeckoViewDebug", "gxwasm extension registered")
                    },
                    { e ->
                        Log.e("GeckoViewDebug", "gxwasm extension failed", e)
                    }
                )
        }

        return instance!!
    }

    /**
     * Created without a runtime, so opening it against the runtime from get is left to the caller.
     */
    private var session: GeckoSession? = null

    /**
     * Returns the same session on every call until dismissSession clears it.
     */
    fun getOrCreateSession(): GeckoSession {
        if (session == null) { session = GeckoSession() }
        return session!!
    }

    /**
     * Maps the app theme onto Gecko's preferred colour scheme, with Auto deferring to the system
     * setting, e.g. ThemeMode.Dark becomes COLOR_SCHEME_DARK on the shared runtime settings.
     */
    fun applyColorScheme(context: Context, mode: ThemeMode) {
        val scheme: Int = when (mode) {
            ThemeMode.Light -> GeckoRuntimeSettings.COLOR_SCHEME_LIGHT
            ThemeMode.Dark  -> GeckoRuntimeSettings.COLOR_SCHEME_DARK
            ThemeMode.Auto  -> GeckoRuntimeSettings.COLOR_SCHEME_SYSTEM
        }
        get(context).settings.setPreferredColorScheme(scheme)
        Log.d("GeckoViewDebug", "preferred colour scheme: ${mode.label()}")
    }

    /**
     * Closes the shared session and forgets it, so the next getOrCreateSession builds a fresh one;
     * with no session this does nothing.
     */
    fun dismissSession() {
        session?.close()
        session = null
    }
}
