/*
 * Runs the VRM setup screen as a small state machine over VrmSetupActivity.Step: START, WEB_LOGIN,
 * PICK and SUMMARY. invoke creates one set of remembered Compose states and hands the same holders
 * to VrmSetupBody and, through it, to the action functions below, which write to them so the
 * screen recomposes. Both ways of signing in end in resolveInstallation: the web page through
 * startWebLogin and adoptLogin, and a pasted token through useAccessToken. resolveInstallation
 * lists installations off the main thread and then either pairs through adoptInstallation or moves
 * to PICK. Most actions clear error and set busy before they start background work, and set
 * message to describe it.
 */
package com.galteBex.gxDisplay

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import com.galteBex.gxDisplay.ui.theme.VCTheme
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Content of the VRM setup screen: holds the setup state and shows it inside the app theme.
 */
internal class VrmSetupActivityContent(
    private val store: VrmStore,
    private val activity: VrmSetupActivity,
    private val activeConnection: String,
) {
    /**
     * Renders the screen; every state is wrapped in remember, so each value survives recomposition
     * and is created only once while this content stays in the composition.
     */
    @Composable
    @Suppress("LongMethod")
    operator fun invoke() {
        val scope = rememberCoroutineScope()
        val step = remember {
            // The first step is chosen once, from the store: a configured store opens on SUMMARY
            // and an empty one on START; later changes to the store do not move the step by
            // themselves.
            mutableStateOf(if (store.isConfigured()) VrmSetupActivity.Step.SUMMARY else VrmSetupActivity.Step.START)
        }
        val accessTokenInput = remember { mutableStateOf("") }
        val busy = remember { mutableStateOf(false) }
        val message = remember { mutableStateOf("") }
        val error = remember { mutableStateOf("") }
        val installations = remember { mutableStateOf<List<VrmInstallation>>(emptyList()) }
        // These four are copied from the store only when first remembered; after pairing,
        // adoptInstallation copies the new store values back into them.
        val fallbackEnabled = remember { mutableStateOf(store.fallbackEnabled) }
        val siteName = remember { mutableStateOf(store.siteName) }
        val portalId = remember { mutableStateOf(store.portalId) }
        val machineSerial = remember { mutableStateOf(store.machineSerial()) }
        val showDetails = remember { mutableStateOf(false) }

        // VrmSetupBody is drawn inside the app theme.
        VCTheme {
            VrmSetupBody(
                step = step,
                activity = activity,
                message = message,
                activeConnection = activeConnection,
                store = store,
                busy = busy,
                error = error,
                scope = scope,
                portalId = portalId,
                machineSerial = machineSerial,
                installations = installations,
                siteName = siteName,
                fallbackEnabled = fallbackEnabled,
                accessTokenInput = accessTokenInput,
                showDetails = showDetails,
            )
        }
    }
}

/** Pairs with the installation and shows its details. */
internal suspend fun adoptInstallation(
    store: VrmStore,
    siteName: MutableState<String>,
    portalId: MutableState<String>,
    machineSerial: MutableState<String>,
    fallbackEnabled: MutableState<Boolean>,
    auth: VrmAuth,
    installation: VrmInstallation,
) {
    // Pairing runs first, so if adopt throws, none of the four states below are changed and the
    // exception goes to the caller.
    VrmPairing.adopt(store, auth, installation)
    siteName.value = installation.name
    portalId.value = installation.identifier
    // The serial is read from the store again after adopt, so the screen shows what the store
    // holds once pairing has finished.
    machineSerial.value = store.machineSerial()
    fallbackEnabled.value = store.fallbackEnabled
}

/** Reads the installation list and either pairs with the matching installation or opens the picker. */
internal fun resolveInstallation(
    store: VrmStore,
    scope: CoroutineScope,
    error: MutableState<String>,
    step: MutableState<VrmSetupActivity.Step>,
    busy: MutableState<Boolean>,
    message: MutableState<String>,
    portalId: MutableState<String>,
    machineSerial: MutableState<String>,
    installations: MutableState<List<VrmInstallation>>,
    siteName: MutableState<String>,
    fallbackEnabled: MutableState<Boolean>,
) {
    // With no stored credentials, nothing is launched and the screen goes back to START to sign in
    // again.
    val auth = store.auth()
    if (auth == null) {
        error.value = "No VRM access token stored, sign in again"
        step.value = VrmSetupActivity.Step.START
        return
    }
    // busy is raised before the coroutine starts and lowered only in its finally block, so it
    // covers the whole lookup, including any pairing.
    busy.value = true
    error.value = ""
    message.value = "Looking for the installation..."
    scope.launch {
        try {
            val found = withContext(Dispatchers.IO) {
                // The match accepts either the stored portal id or this device's serial (or a lone
                // installation). Both state values are read here on the IO thread.
                findInstallations(store, auth, portalId, machineSerial)
            }
            // found is a pair: first is the full list kept for the picker, and second is the
            // matched installation or null.
            installations.value = found.first
            val installation = found.second
            if (installation == null) {
                // The prompt depends on the serial: an empty serial means no GX has been paired,
                // while a serial that is not empty names the device that matched nothing.
                message.value = if (machineSerial.value.isEmpty()) {
                    "No GX paired yet, pick the installation to show"
                } else {
                    "No installation matched ${machineSerial.value}, pick it"
                }
                step.value = VrmSetupActivity.Step.PICK
            } else {
                // adoptInstallation suspends inside this same coroutine, so a pairing failure is
                // caught by the catch below as well.
                adoptInstallation(store, siteName, portalId, machineSerial, fallbackEnabled, auth, installation)
                message.value = "Paired with ${installation.name}"
                step.value = VrmSetupActivity.Step.SUMMARY
            }
        } catch (e: Exception) {
            // On failure the step is left as it was, so the user stays on the current screen and
            // sees the error.
            error.value = e.message ?: "Could not read the installation list"
            message.value = ""
        } finally {
            busy.value = false
        }
    }
}

/** Lists the installations again, fresh from VRM, and shows the picker so another one can be chosen. */
internal fun changeInstallation(
    store: VrmStore,
    scope: CoroutineScope,
    error: MutableState<String>,
    step: MutableState<VrmSetupActivity.Step>,
    busy: MutableState<Boolean>,
    portalId: MutableState<String>,
    machineSerial: MutableState<String>,
    installations: MutableState<List<VrmInstallation>>,
    siteName: MutableState<String>,
    message: MutableState<String>,
): () -> Unit = {
    val auth = store.auth()
    if (auth == null) {
        // The returned lambda reads the stored credentials each time it is invoked, not when
        // changeInstallation is called.
        error.value = "No VRM access token stored, sign in again"
        step.value = VrmSetupActivity.Step.START
    } else {
        // No try block wraps this launch, so busy and the PICK step are set after the listing call
        // returns.
        busy.value = true
        error.value = ""
        message.value = "Looking for the installation..."
        scope.launch {
            // A failed listing keeps the cached list, so the picker still shows what was known.
            installations.value = VrmPairing.listInstallations(store, auth, 0L)
            message.value = ""
            busy.value = false
            // The picker opens even if the list is empty.
            step.value = VrmSetupActivity.Step.PICK
        }
    }
}

/** Handles a finished web sign in: creates an access token, records the VRM account and resolves the installation. */
internal fun adoptLogin(
    activity: VrmSetupActivity,
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    error: MutableState<String>,
    message: MutableState<String>,
    store: VrmStore,
    step: MutableState<VrmSetupActivity.Step>,
    portalId: MutableState<String>,
    machineSerial: MutableState<String>,
    installations: MutableState<List<VrmInstallation>>,
    siteName: MutableState<String>,
    fallbackEnabled: MutableState<Boolean>,
    callback: VrmLogin.Callback,
) {
    // The login session is closed before any work starts, so the web page is gone once its
    // callback has arrived.
    activity.closeLoginSession()
    busy.value = true
    error.value = ""
    message.value = "Creating an access token..."
    scope.launch {
        try {
            // Only the token request runs on the IO dispatcher; the store writes that follow run
            // back in the scope's own context.
            val token = withContext(Dispatchers.IO) { createAccessTokenFor(callback) }
            // The account fields are written before the token, using the user id and email from
            // the login callback.
            store.idUser = callback.idUser
            store.accountName = callback.email
            store.idAccessToken = token.idAccessToken
            store.saveAccessToken(token.token)
            // This starts its own coroutine and returns at once, so this try block only covers
            // creating and storing the token. List errors, and busy at the end of the lookup, are
            // handled inside resolveInstallation.
            resolveInstallation(store, scope, error, step, busy, message, portalId, machineSerial, installations, siteName, fallbackEnabled)
        } catch (e: Exception) {
            // This covers only a failed token request or store write, so it returns to START and
            // clears busy itself.
            error.value = e.message ?: "VRM would not create an access token"
            message.value = ""
            step.value = VrmSetupActivity.Step.START
            busy.value = false
        }
    }
}

/** Opens the VRM sign in page and moves to the waiting step. */
internal fun startWebLogin(
    activity: VrmSetupActivity,
    error: MutableState<String>,
    message: MutableState<String>,
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    store: VrmStore,
    step: MutableState<VrmSetupActivity.Step>,
    portalId: MutableState<String>,
    machineSerial: MutableState<String>,
    installations: MutableState<List<VrmInstallation>>,
    siteName: MutableState<String>,
    fallbackEnabled: MutableState<Boolean>,
) {
    error.value = ""
    message.value = ""
    // Two callbacks are registered: success hands the login callback to adoptLogin, and failure
    // closes the session, shows the reason and returns to START.
    activity.loginSession = activity.openLoginSession(
        { callback ->
            adoptLogin(activity, scope, busy, error, message, store, step, portalId, machineSerial, installations, siteName, fallbackEnabled, callback)
        },
        { reason ->
            activity.closeLoginSession()
            error.value = reason
            step.value = VrmSetupActivity.Step.START
        },
    )
    // The screen shows the waiting step while the sign in page is open.
    step.value = VrmSetupActivity.Step.WEB_LOGIN
}

/** Validates an operator token and resolves the installation the usual way. */
internal fun useAccessToken(
    scope: CoroutineScope,
    accessTokenInput: MutableState<String>,
    busy: MutableState<Boolean>,
    error: MutableState<String>,
    message: MutableState<String>,
    store: VrmStore,
    step: MutableState<VrmSetupActivity.Step>,
    portalId: MutableState<String>,
    machineSerial: MutableState<String>,
    installations: MutableState<List<VrmInstallation>>,
    siteName: MutableState<String>,
    fallbackEnabled: MutableState<Boolean>,
) {
    // Surrounding spaces are dropped, and blank input does nothing, with no error or message
    // shown.
    val token = accessTokenInput.value.trim()
    if (token.isEmpty()) return
    busy.value = true
    error.value = ""
    message.value = "Checking the token..."
    scope.launch {
        try {
            // Validate the token before storing it.
            val auth = VrmAuth.AccessToken(token)
            // fetchUser is the check: if VRM rejects the token it throws, and nothing is written
            // to the store.
            val user = withContext(Dispatchers.IO) { fetchUser(auth) }
            store.idUser = user.idUser
            store.accountName = user.email
            // A pasted token has no token id, unlike adoptLogin, which stores token.idAccessToken,
            // so any id left from an earlier sign in is cleared.
            store.idAccessToken = ""
            store.saveAccessToken(token)
            // The input is cleared only after success; on failure it stays so the user can correct
            // it.
            accessTokenInput.value = ""
            resolveInstallation(
                store, scope, error, step, busy, message,
                portalId, machineSerial, installations, siteName, fallbackEnabled,
            )
        } catch (e: Exception) {
            // A rejected token leaves the step unchanged, so the token entry stays open with the
            // error.
            error.value = e.message ?: "VRM did not accept that token"
            message.value = ""
            busy.value = false
        }
    }
}

/** Trades the stored token for a JWT and reports how long it stays valid. */
internal fun testConnection(
    store: VrmStore,
    scope: CoroutineScope,
    error: MutableState<String>,
    busy: MutableState<Boolean>,
    message: MutableState<String>,
) {
    // A missing token only sets the error; the step is not changed here.
    val auth = store.auth()
    if (auth == null) {
        error.value = "No VRM access token stored"
        return
    }
    busy.value = true
    error.value = ""
    message.value = "Asking VRM for a session token..."
    scope.launch {
        try {
            val jwt = withContext(Dispatchers.IO) { fetchJwt(auth) }
            // A positive expiry is treated as a known time in epoch milliseconds; any other value
            // is shown as unknown.
            val expiry = ConnectionManager.jwtExpiryMs(jwt)
            // Integer division rounds down to whole minutes: an expiry 1_830_000 ms ahead gives 30
            // min, and one 89_000 ms ahead gives 1 min.
            val remaining = if (expiry > 0) {
                "${(expiry - System.currentTimeMillis()) / 60_000} min"
            } else {
                "unknown"
            }
            message.value = "VRM is reachable, session token valid for $remaining"
        } catch (e: Exception) {
            // The catch covers both the JWT request and reading its expiry, and finally lowers
            // busy in either case.
            error.value = e.message ?: "VRM did not return a session token"
            message.value = ""
        } finally {
            busy.value = false
        }
    }
}

/** Signs out of VRM in the background. */
internal fun signOut(
    store: VrmStore,
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    error: MutableState<String>,
    message: MutableState<String>,
    activity: VrmSetupActivity,
    fallbackEnabled: MutableState<Boolean>,
    siteName: MutableState<String>,
    portalId: MutableState<String>,
    machineSerial: MutableState<String>,
    installations: MutableState<List<VrmInstallation>>,
    step: MutableState<VrmSetupActivity.Step>,
) {
    // These are read before the coroutine starts, so the suspending signOut receives the values stored at
    // the moment of the tap.
    val auth = store.auth()
    // The account ids are captured together with auth, so the background sign out uses the values
    // from the same moment.
    val idUser = store.idUser
    val idAccessToken = store.idAccessToken
    busy.value = true
    error.value = ""
    message.value = "Signing out..."
    scope.launch {
        // This call goes to another signOut overload, the suspending one whose parameters include
        // auth, idUser and idAccessToken, so this function does not call itself.
        signOut(
            auth = auth,
            idUser = idUser,
            idAccessToken = idAccessToken,
            activity = activity,
            store = store,
            siteName = siteName,
            portalId = portalId,
            machineSerial = machineSerial,
            fallbackEnabled = fallbackEnabled,
            installations = installations,
            message = message,
            busy = busy,
            step = step,
        )
    }
}

/**
 * Passes every state holder and dependency unchanged to VrmSetupActivityOnCreateContent, so the
 * states created in invoke are the same ones the screen content and the action functions read and
 * write.
 */
@Composable
@Suppress("LongMethod", "CyclomaticComplexMethod")
private fun VrmSetupBody(
    step: MutableState<VrmSetupActivity.Step>,
    activity: VrmSetupActivity,
    message: MutableState<String>,
    activeConnection: String,
    store: VrmStore,
    busy: MutableState<Boolean>,
    error: MutableState<String>,
    scope: CoroutineScope,
    portalId: MutableState<String>,
    machineSerial: MutableState<String>,
    installations: MutableState<List<VrmInstallation>>,
    siteName: MutableState<String>,
    fallbackEnabled: MutableState<Boolean>,
    accessTokenInput: MutableState<String>,
    showDetails: MutableState<Boolean>,
) {
    VrmSetupActivityOnCreateContent(
        step = step,
        activity = activity,
        message = message,
        activeConnection = activeConnection,
        store = store,
        busy = busy,
        error = error,
        scope = scope,
        portalId = portalId,
        machineSerial = machineSerial,
        installations = installations,
        siteName = siteName,
        fallbackEnabled = fallbackEnabled,
        accessTokenInput = accessTokenInput,
        showDetails = showDetails,
    )
}
