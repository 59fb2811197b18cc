/*
 * Builds the VRM account setup screen, with a layout chosen by the current value of step: a
 * full-screen login view, or a scrolling page with START, PICK or SUMMARY content. All screen
 * state lives in MutableState holders passed in by the caller. Reading their .value here makes
 * this composable recompose when they change. Click handlers are built by passing them the same
 * holders plus scope and store, so any change they make to those holders shows up here on the next
 * recomposition. The status area at the bottom shows a spinner with message while busy, otherwise
 * message, and shows error on its own.
 */
package com.galteBex.gxDisplay

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView

import com.galteBex.gxDisplay.ui.theme.VictronButton
import com.galteBex.gxDisplay.ui.theme.VictronGroupSpacer
import com.galteBex.gxDisplay.ui.theme.VictronInfoRow
import com.galteBex.gxDisplay.ui.theme.VictronListRow
import com.galteBex.gxDisplay.ui.theme.VictronRowSpacer
import com.galteBex.gxDisplay.ui.theme.VictronSecondaryButton
import com.galteBex.gxDisplay.ui.theme.VictronSectionHeader
import com.galteBex.gxDisplay.ui.theme.VictronSwitchRow
import com.galteBex.gxDisplay.ui.theme.VictronTextField
import com.galteBex.gxDisplay.ui.theme.victronColors
import com.galteBex.gxDisplay.ui.theme.victronDimens

import kotlinx.coroutines.CoroutineScope

@Composable
fun VrmSetupActivityOnCreateContent(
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
    // WEB_LOGIN takes an early-return path, so the header, the step content and the status area
    // are not drawn while the login view is up.
    if (step.value == VrmSetupActivity.Step.WEB_LOGIN) {
        // The login page fills the screen, with a cancel button on top of it.
        Box(
            Modifier
                .fillMaxSize()
                .imePadding(),
            contentAlignment = Alignment.TopStart
        ) {
            // When loginSession is null, only the cancel button appears. AndroidView calls its
            // factory once when first composed, so a later recomposition does not rebuild the view
            // for a different session.
            activity.loginSession?.let { session ->
                AndroidView(factory = SessionViewFactory(session), modifier = Modifier.fillMaxSize())
            }
            // Modifier.align overrides the box's TopStart default, so this button sits at the
            // bottom-end corner with a 16dp inset.
            VictronButton(
                text = "CANCEL",
                onClick = ResetLoginAction(activity, message, step),
                modifier = Modifier.align(Alignment.BottomEnd).padding(16.dp)
            )
        }
        return
    }
    // Modifier order matters here. background comes before padding so the colour also fills the
    // margins. imePadding comes before verticalScroll so the scroll viewport shrinks above the
    // keyboard instead of scrolling under it.
    Column(
        Modifier
            .fillMaxSize()
            .background(victronColors.pageBackground)
            .imePadding()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = victronDimens.pageHorizontalMargin, vertical = 24.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
            IconButton(onClick = FinishAction(activity)) { VrmSetupActivityComposables.backIcon() }
            Text("VRM account", color = victronColors.fontPrimary, style = MaterialTheme.typography.headlineMedium)
        }
        Spacer(Modifier.height(4.dp))
        Text(
            "Lets the display fall back to the VRM remote console when the GX is not on the local network. The local GX always takes priority.",
            color = victronColors.fontSecondary,
            style = MaterialTheme.typography.bodyMedium
        )
        Spacer(Modifier.height(16.dp))

        // WEB_LOGIN never reaches this point because of the return above. The else branch covers
        // it and any other step, leaving only the header and the status area.
        when (step.value) {
            VrmSetupActivity.Step.START -> {
                // Disabled while busy, so a second tap cannot start another login while one is
                // still running.
                VictronButton(
                    text = "SIGN IN WITH VRM",
                    onClick = StartWebLoginAction(activity, error, message, scope, busy, store, step, portalId, machineSerial, installations, siteName, fallbackEnabled),
                    enabled = !busy.value,
                    modifier = Modifier.fillMaxWidth()
                )
                Spacer(Modifier.height(6.dp))
                Text(
                    "Opens the VRM login. This app never sees the password, only the token VRM hands back.",
                    color = victronColors.fontSecondary, style = MaterialTheme.typography.labelSmall
                )

                VictronSectionHeader("Or use an access token")
                Text(
                    "Create one in VRM under Preferences, Integrations, Access tokens.",
                    color = victronColors.fontSecondary, style = MaterialTheme.typography.bodySmall
                )
                Spacer(Modifier.height(8.dp))
                // Each keystroke is written straight into accessTokenInput. The Password keyboard
                // type keeps the token masked and out of keyboard suggestions.
                VictronTextField(
                    value = accessTokenInput.value,
                    onValueChange = { accessTokenInput.value = it },
                    label = "VRM access token",
                    modifier = Modifier.fillMaxWidth(),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password, imeAction = ImeAction.Done)
                )
                Spacer(Modifier.height(8.dp))
                // Enabled only when idle and the field is non-empty. A token of only spaces still
                // counts as non-empty and enables the button.
                VictronSecondaryButton(
                    text = "USE ACCESS TOKEN",
                    onClick = UseAccessTokenAction(scope, accessTokenInput, busy, error, message, store, step, portalId, machineSerial, installations, siteName, fallbackEnabled),
                    enabled = !busy.value && accessTokenInput.value.isNotEmpty(),
                    modifier = Modifier.fillMaxWidth()
                )
            }

            VrmSetupActivity.Step.PICK -> {
                VictronSectionHeader("Installations on this account")
                // One tappable row per installation, each followed by a spacer, the last one
                // included. For example, an installation with idSite 1234 gets the subtitle "site
                // 1234  ·  " followed by its identifier.
                installations.value.forEach { inst ->
                    VictronListRow(
                        title = inst.name,
                        subtitle = "site " + inst.idSite + "  \u00b7  " + inst.identifier,
                        enabled = !busy.value,
                        onClick = PairingAction(store, inst, scope, busy, message, siteName, portalId, machineSerial, fallbackEnabled, step, error)
                    )
                    VictronRowSpacer()
                }
                // The empty-list note is hidden while busy, so it does not flash up while
                // installations are still being loaded.
                if (installations.value.isEmpty() && !busy.value) {
                    Text("This account has no installations.", color = victronColors.fontSecondary, style = MaterialTheme.typography.bodyLarge)
                }
            }

            VrmSetupActivity.Step.SUMMARY -> {
                // activeConnection is a plain String, not a state holder, so this row only changes
                // when the caller recomposes with a new value.
                if (activeConnection.isNotEmpty()) {
                    VictronListRow(title = "Showing now", subtitle = activeConnection)
                    VictronRowSpacer()
                }
                VictronInfoRow("Installation", siteName.value)
                VictronRowSpacer()
                VictronInfoRow("Account", store.accountName)
                VictronRowSpacer()
                // The switch shows fallbackEnabled. Its listener receives both the store and the
                // holder, so a toggle can update both.
                VictronSwitchRow(
                    title = "Use VRM when the GX is away",
                    checked = fallbackEnabled.value,
                    onCheckedChange = FallbackEnabledListener(store, fallbackEnabled)
                )
                VictronGroupSpacer()
                VictronButton(
                    text = "TEST VRM CONNECTION",
                    onClick = ConnectionTestAction(store, scope, error, busy, message),
                    enabled = !busy.value,
                    modifier = Modifier.fillMaxWidth()
                )

                VictronSectionHeader("Details")
                // Tapping toggles showDetails. While expanded, the subtitle is null and the
                // identifier rows below appear instead.
                VictronListRow(
                    title = "Identifiers",
                    subtitle = if (showDetails.value) null else "site, portal id, serial",
                    onClick = { showDetails.value = !showDetails.value }
                )
                if (showDetails.value) {
                    VictronRowSpacer()
                    VictronInfoRow("Site id", store.idSite)
                    VictronRowSpacer()
                    // Empty portal id or serial values are shown as readable placeholders rather
                    // than blank rows.
                    VictronInfoRow("Portal id", portalId.value.ifEmpty { "unknown" })
                    VictronRowSpacer()
                    VictronInfoRow("GX serial", machineSerial.value.ifEmpty { "unknown, VRM only" })
                }

                VictronRowSpacer()
                VictronListRow(
                    title = "Change installation",
                    enabled = !busy.value,
                    onClick = changeInstallation(store, scope, error, step, busy, portalId, machineSerial, installations, siteName, message)
                )
                VictronRowSpacer()
                VictronListRow(
                    title = "Sign out of VRM",
                    titleColor = victronColors.critical,
                    enabled = !busy.value,
                    onClick = SignOutAction(store, scope, busy, error, message, activity, fallbackEnabled, siteName, portalId, machineSerial, installations, step)
                )
            }

            else -> {}
        }

        Spacer(Modifier.height(16.dp))
        // While busy, the message is shown next to a spinner with a two-space gap. When idle, a
        // non-empty message is shown in the ok colour instead.
        if (busy.value) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
                // Only the height is set, which keeps the spinner small enough to fit the text
                // line.
                CircularProgressIndicator(modifier = Modifier.height(18.dp), color = victronColors.button)
                Text("  " + message.value, color = victronColors.fontSecondary, style = MaterialTheme.typography.bodyMedium)
            }
        } else if (message.value.isNotEmpty()) {
            Text(message.value, color = victronColors.ok, style = MaterialTheme.typography.bodyMedium)
        }
        // error is checked separately from busy and message, so an error can appear together with
        // either of them.
        if (error.value.isNotEmpty()) {
            Text(error.value, color = victronColors.critical, style = MaterialTheme.typography.bodyMedium)
        }
        VictronGroupSpacer()
    }
}
