package com.galteBex.gxDisplay

import android.app.Activity
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.View
import android.view.WindowInsets
import android.view.WindowInsetsController
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.animation.AnimatedContent
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.WindowInsets as ComposeWindowInsets
import androidx.compose.foundation.layout.WindowInsetsSides
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.only
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBars
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.core.view.WindowCompat
import org.mozilla.geckoview.AllowOrDeny
import org.mozilla.geckoview.GeckoResult
import org.mozilla.geckoview.GeckoSession
import org.mozilla.geckoview.WebRequestError

// Wizard that walks the user through signing in to VRM and setting up the installation
class VrmSetupActivity : ComponentActivity() {
    private val TAG = "VRMSETUP"

    // Where in the wizard the user currently is
    enum class Step { START, WEB_LOGIN, PICK, SUMMARY }

    // GeckoView session carring the hosted web login
    internal var loginSession: GeckoSession? = null

    companion object {
        // Extra name for the connection the user is currently using
        const val EXTRA_CONNECTION = "activeConnection"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        applyAutorotateSetting(this)
        // Draw edge to edge behind the system bars
        WindowCompat.setDecorFitsSystemWindows(window, false)

        val store = VrmStore(this)
        // A missing extra becomes an empty string, so activeConnection is never null further down.
        val activeConnection = intent.getStringExtra(EXTRA_CONNECTION) ?: ""

        setContent {
            MaterialTheme {
                // setup actions
                val activity = this

                // ui state
                val stepState = remember { mutableStateOf(Step.START) }
                val accessTokenInputState = remember { mutableStateOf("") }
                val messageState = remember { mutableStateOf("") }
                val errorState = remember { mutableStateOf("") }
                val busyState = remember { mutableStateOf(false) }

                // pick state
                val portalIdState = remember { mutableStateOf<String?>(null) }
                val machineSerialState = remember { mutableStateOf<String?>(null) }
                val installationsState = remember { mutableStateOf<List<VrmInstallation>>(emptyList()) }

                // summary state
                val siteNameState = remember { mutableStateOf("") }
                // Fallback starts enabled until an action or the summary screen changes it.
                val fallbackEnabledState = remember { mutableStateOf(true) }

                // Coroutines launched by the actions run in this scope and are cancelled when the
                // composition leaves.
                val scope = rememberCoroutineScope()


                // The step is corrected for the active connection on every recomposition. It is
                // written back only when it differs, so the write cannot keep triggering
                // recompositions. Enum values are singletons, so the identity check matches
                // equality.
                val normalizedStep = normalizeStepForConnection(stepState.value, activeConnection)
                if (normalizedStep !== stepState.value) {
                    stepState.value = normalizedStep
                }

                // Action objects are rebuilt on each recomposition. They hold the state holders,
                // not their values, so they always read and write the current state.
                val onSignOut: () -> Unit = SignOutAction(
                    store,
                    scope,
                    busyState,
                    errorState,
                    messageState,
                    activity,
                    fallbackEnabledState,
                    siteNameState,
                    portalIdState,
                    machineSerialState,
                    installationsState,
                    stepState,
                )::invoke
                val onSkip: () -> Unit = SkipAction(activity)::invoke
                val onStartWebLogin: () -> Unit = StartWebLoginAction(
                    activity,
                    errorState,
                    messageState,
                    scope,
                    busyState,
                    store,
                    stepState,
                    portalIdState,
                    machineSerialState,
                    installationsState,
                    siteNameState,
                    fallbackEnabledState,
                )::invoke
                // Cancel on the web login page and back on the pick page share this reset to
                // START.
                val onResetLogin: () -> Unit = ResetLoginAction(activity, messageState, stepState)::invoke
                val onAccessTokenInputChange: (String) -> Unit = AccessTokenInputAction(accessTokenInputState)::invoke
                val onUseAccessToken: () -> Unit = UseAccessTokenAction(
                    scope,
                    accessTokenInputState,
                    busyState,
                    errorState,
                    messageState,
                    store,
                    stepState,
                    portalIdState,
                    machineSerialState,
                    installationsState,
                    siteNameState,
                    fallbackEnabledState,
                )::invoke
                val onResolveInstallation: () -> Unit = ResolveInstallationAction(
                    store,
                    scope,
                    errorState,
                    stepState,
                    busyState,
                    messageState,
                    portalIdState,
                    machineSerialState,
                    installationsState,
                    siteNameState,
                    fallbackEnabledState,
                )::invoke
                val onSiteNameChange: (String) -> Unit = SiteNameChangeAction(siteNameState)::invoke
                val onFallbackChange: (Boolean) -> Unit = FallbackChangeAction(fallbackEnabledState)::invoke
                val onFinish: () -> Unit = FinishAction(activity)::invoke

                Surface(modifier = Modifier.fillMaxSize()) {
                    Box(modifier = Modifier.fillMaxSize()) {
                        // All setup pages sit together in one trasition so navigation doesn't appear clunky.
                        AnimatedContent(
                            targetState = normalizedStep,
                            modifier = Modifier.fillMaxSize(),
                            label = "vrm-setup-step",
                        ) { step ->
                            when (step) {
                                Step.START -> StartStepScreen(
                                    activeConnection = activeConnection,
                                    message = messageState.value,
                                    busy = busyState.value,
                                    onStartWebLogin = onStartWebLogin,
                                    onSkip = onSkip,
                                    onSignOut = onSignOut,
                                )
                                // viewFactory stays null until a login session has been assigned.
                                Step.WEB_LOGIN -> WebLoginStepScreen(
                                    message = messageState.value,
                                    viewFactory = loginSession?.let { SessionViewFactory(it) },
                                    onCancel = onResetLogin,
                                )
                                // portalId and machineSerial are passed as empty strings while
                                // they are still null.
                                Step.PICK -> PickStepScreen(
                                    accessTokenInput = accessTokenInputState.value,
                                    onAccessTokenInputChange = onAccessTokenInputChange,
                                    onUseAccessToken = onUseAccessToken,
                                    portalId = portalIdState.value ?: "",
                                    machineSerial = machineSerialState.value ?: "",
                                    installations = installationsState.value,
                                    busy = busyState.value,
                                    onResolveInstallation = onResolveInstallation,
                                    onBackToStart = onResetLogin,
                                    message = messageState.value,
                                    showAccessTokenEntry = false,
                                )
                                Step.SUMMARY -> SummaryStepScreen(
                                    siteName = siteNameState.value,
                                    fallbackEnabled = fallbackEnabledState.value,
                                    onSiteNameChange = onSiteNameChange,
                                    onFallbackChange = onFallbackChange,
                                    onFinish = onFinish,
                                )
                            }
                        }
                        // The error text is drawn after the pages so it sits above them, and it is
                        // padded clear of the bottom system bar.
                        if (errorState.value.isNotEmpty()) {
                            Text(
                                text = errorState.value,
                                color = MaterialTheme.colorScheme.error,
                                modifier = Modifier
                                    .align(Alignment.BottomCenter)
                                    .windowInsetsPadding(ComposeWindowInsets.systemBars.only(WindowInsetsSides.Bottom))
                                    .padding(12.dp),
                            )
                        }
                        // The busy overlay is drawn last so it covers the pages and the error
                        // text. The 0.65 alpha dims the content without hiding it.
                        if (busyState.value) {
                            Box(
                                modifier = Modifier
                                    .fillMaxSize()
                                    .background(MaterialTheme.colorScheme.background.copy(alpha = 0.65f)),
                                contentAlignment = Alignment.Center,
                            ) {
                                CircularProgressIndicator()
                            }
                        }
                    }
                }

            }
        }
    }

    // Creates a brand new GeckoSession pointed at the hosted login page, intercepting the callback URL.
    // onCallback gets the parced token, onFailure gets a human-readable message
    internal fun openLoginSession(onCallback: (VrmLogin.Callback) -> Unit, onFailure: (String) -> Unit): GeckoSession {
        // Any previous session is detached and closed first. The returned session is not stored in
        // loginSession here; the caller assigns it.
        closeLoginSession()

        val session = GeckoSession()
        // The session must be opened on the shared runtime before the delegate is set and the page
        // is loaded.
        session.open(GeckoSingleton.get(this))
        
        session.navigationDelegate = object : GeckoSession.NavigationDelegate {
            override fun onLoadRequest(source: GeckoSession, request: GeckoSession.NavigationDelegate.LoadRequest) : GeckoResult<AllowOrDeny>? {
                // Every navigation except the callback loads normally.
                if (!VrmLogin.isCallback(request.uri)) return GeckoResult.fromValue(AllowOrDeny.ALLOW)
                val callback = VrmLogin.parseCallback(request.uri)
                if (callback == null) {
                    Log.w(TAG, "VRM login callback carried no token")
                    onFailure("VRM login did not return a token")
                } else {
                    // Only the user id is logged, never the token.
                    Log.d(TAG, "VRM login returned a token for user ${callback.idUser}")
                    onCallback(callback)
                }
                // The callback URL is always denied, with or without a token, so the page never
                // navigates to it.
                return GeckoResult.fromValue(AllowOrDeny.DENY)
            }

            override fun onLoadError(source: GeckoSession, uri: String?, error: WebRequestError) : GeckoResult<String>? {
                // The error code and uri go only to the log; the user sees a fixed message.
                Log.w(TAG, "VRM login page failed to load: ${error.code} $uri")
                onFailure("Could not open the VRM login page, check the internet connection")
                return null
            }
        }

        // The page is loaded last, after the delegate is in place, so the callback redirect cannot
        // get past interception.
        session.loadUri(FixedHosts.url("https://vrm.galtebex.com/victron-connect-login"))
        return session
    }

    /**
     * This can be called repeatedly or when no session exists.
     */
    internal fun closeLoginSession() {
        loginSession?.let {
            // The delegate is cleared before closing, so a closing session can no longer call
            // onCallback or onFailure.
            it.navigationDelegate = null
            if (it.isOpen) it.close()
        }
        loginSession = null
    }

    override fun onDestroy() {
        super.onDestroy()
        // The login session is closed together with the activity so it does not outlive it.
        closeLoginSession()
    }

    internal fun finishWithResult() {
        // setResult must come before finish for the caller to receive RESULT_OK.
        setResult(Activity.RESULT_OK)
        finish()
    }

    // Hide the system bars while the setup page is shown.
    override fun onResume() {
        super.onResume()
        setImmersiveMode(true)
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // This is reapplied whenever focus returns, since dialogs or a swipe can bring the system
        // bars back.
        if (hasFocus) setImmersiveMode(true)
    }

    @Suppress("DEPRECATION")
    private fun setImmersiveMode(enable: Boolean) {
        if (enable) {
            // Below Android R the legacy visibility flags are used; R and later use the insets
            // controller.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                window.decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                        or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        or View.SYSTEM_UI_FLAG_FULLSCREEN
                        or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION)
            } else {
                // insetsController can be null, in which case nothing is hidden.
                window.insetsController?.let { controller ->
                    controller.hide(WindowInsets.Type.systemBars())
                    // The bars reappear only transiently on a swipe and then hide again.
                    controller.systemBarsBehavior = WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
                }
            }
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            window.insetsController?.show(WindowInsets.Type.systemBars())
        }
    }
}
