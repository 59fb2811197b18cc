/*
 * Four stateless Material 3 alert dialogs that either ask how to add a Wi-Fi network or report how
 * adding it went. The caller supplies every action as a lambda and decides when each dialog is
 * shown. Only SelectConnectionTypeDialog also closes itself after an action runs.
 */
package dev.zalvetia.wifiwizard.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable

/**
 * Tapping "Connect via settings" calls only onConnectViaSettings, not onDismissRequest, so the
 * caller must hide this dialog itself. Cancel and tapping outside both call onDismissRequest.
 */
@Composable
fun ConnectionFailedDialog(onConnectViaSettings: () -> Unit, onDismissRequest: () -> Unit) {
    AlertDialog(
        onDismissRequest = onDismissRequest,
        confirmButton = { TextButton(onConnectViaSettings) { Text("Connect via settings") } },
        dismissButton = { TextButton(onDismissRequest) { Text("Cancel") } },
        icon = { Icon(Icons.Default.Warning, contentDescription = "Failed") },
        title = { Text("Failed to connect using Wifi Wizard") },
        text = { Text("Failed to connect using wifi wizard. Android will need to ask you to confirm the connection.") }
    )
}

/**
 * The Confirm button and an outside tap call the same lambda, so the caller cannot tell them
 * apart.
 */
@Composable
fun ConnectionSuccessDialog(onDismissRequest: () -> Unit) {
    AlertDialog(
        onDismissRequest = onDismissRequest,
        confirmButton = { TextButton(onDismissRequest) { Text("Confirm") } },
        icon = { Icon(Icons.Default.CheckCircle, contentDescription = "Success") },
        title = { Text("Successfully connected!") },
        text = { Text("You have been connected to this network.") }
    )
}

/**
 * Works like ConnectionSuccessDialog: Confirm and an outside tap both call onDismissRequest.
 */
@Composable
fun ConnectionSuggestedDialog(onDismissRequest: () -> Unit) {
    AlertDialog(
        onDismissRequest = onDismissRequest,
        confirmButton = { TextButton(onDismissRequest) { Text("Confirm") } },
        icon = { Icon(Icons.Default.CheckCircle, contentDescription = "Success") },
        title = { Text("Successfully suggested!") },
        text = { Text("WiFi Wizard has suggested this network for future use - you may be prompted to connect the first time you connect it.") }
    )
}

@Composable
fun SelectConnectionTypeDialog(
    onConnect: () -> Unit,
    onSuggest: () -> Unit,
    onDismissRequest: () -> Unit
) {
    // Each button runs its action first and then onDismissRequest. "Suggest" sits in the dismiss
    // slot but still runs onSuggest. Tapping outside calls only onDismissRequest, so neither
    // action runs.
    AlertDialog(
        onDismissRequest = onDismissRequest,
        confirmButton = { TextButton({ onConnect(); onDismissRequest() }) { Text("Connect") } },
        dismissButton = { TextButton({ onSuggest(); onDismissRequest() }) { Text("Suggest") } },
        icon = { Icon(Icons.Default.Info, contentDescription = "Info") },
        title = { Text("How should we add this connection?") },
        text = { Text("Connecting will add it as a network suggestion, and then connect to it using the new API introduced in Android 11. If you're trying to support older Android devices, suggest this connection instead.") }
    )
}
