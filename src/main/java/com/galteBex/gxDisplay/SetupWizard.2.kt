package com.galteBex.gxDisplay

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import com.galteBex.gxDisplay.ui.theme.VCTheme
import com.galteBex.gxDisplay.ui.theme.VictronButton
import com.galteBex.gxDisplay.ui.theme.VictronListRow
import com.galteBex.gxDisplay.ui.theme.VictronSwitchRow
import com.galteBex.gxDisplay.ui.theme.victronColors
import com.galteBex.gxDisplay.ui.theme.victronDimens

/**
 * Descriptions read the caller's MutableState values during composition, so they refresh whenever
 * the caller changes the Wi-Fi, IP or serial state. Leaving through ACCEPT is the only path here
 * that calls onBackPressed.
 */
@Composable
fun WizardScreen(
    onConfigureWifi: () -> Unit,
    onSelectDevice: () -> Unit,
    onSetUpVrm: () -> Unit,
    vrmSummary: String,
    onSetPin: () -> Unit,
    onBackPressed: () -> Unit,
    enteredPin: String,
    cerboIp: MutableState<String>,
    cerboSerial: MutableState<String>,
    wifiSsid: MutableState<String>
) {

    val context = LocalContext.current

    // Seeded once from the stored setting. Toggling the switch only changes this local copy, so
    // leaving without ACCEPT drops the change.
    var autoUpdate by remember { mutableStateOf(AutoUpdate.isEnabled(context)) }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(victronColors.pageBackground),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start


    ) {
        Text(
            "Setup wizard",
            style = MaterialTheme.typography.headlineMedium,
            color = victronColors.fontPrimary,
            modifier = Modifier.padding(
                start = victronDimens.pageHorizontalMargin,
                end = victronDimens.pageHorizontalMargin,
                top = 24.dp,
                bottom = 8.dp
            )
        )

        LazyColumn(
            modifier = Modifier
                .fillMaxSize()
                .padding(horizontal = victronDimens.pageHorizontalMargin),
            verticalArrangement = Arrangement.spacedBy(victronDimens.listItemSpacing)

        ) {

            item {
                // The SSID suffix appears only when one is known. An empty SSID shows the base
                // text.
                OptionCard(
                    title = "Configure Wi-Fi",
                    description = if (wifiSsid.value.isNotEmpty()) {
                        "Set up the Wi-Fi network for the device (Current SSID: ${wifiSsid.value})"
                    } else {
                        "Set up the Wi-Fi network for the device"
                    },
                    onClick = onConfigureWifi
                )
            }

            item {
                OptionCard(
                    title = "Select Device",
                    description = if (cerboSerial.value.isNotEmpty() || cerboIp.value.isNotEmpty()) {
                        "Choose the device to connect to (Current Cerbo IP: ${cerboIp.value}, Serial: ${cerboSerial.value})"
                    } else {
                        "Choose the device to connect to"
                    },
                    onClick = onSelectDevice
                )
            }

            // The caller builds the whole description text. An empty summary gives an empty
            // description.
            item {
                OptionCard(
                    title = "VRM account",
                    description = vrmSummary,
                    onClick = onSetUpVrm
                )
            }

            // An empty enteredPin is treated as no PIN and shows only the base text.
            item {
                OptionCard(
                    title = "Set PIN",
                    description = if (enteredPin.isNotEmpty()) {
                        "Optionally configure a PIN for security (PIN set: $enteredPin)"
                    } else {
                        "Optionally configure a PIN for security"
                    },
                    onClick = onSetPin
                )
            }

            item {
                VictronSwitchRow(
                    title = "Keep this display up to date",
                    checked = autoUpdate,
                    onCheckedChange = { autoUpdate = it },
                    subtitle = "Install new versions of this app automatically, including required " + "ones. Nothing else is ever installed."
                )
            }

            // As the last list item, the button scrolls with the cards instead of staying fixed at
            // the bottom.
            item {
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(vertical = 32.dp),
                    contentAlignment = Alignment.Center
                ) {
                    // The setting is written before onBackPressed, so it is already stored when
                    // navigation leaves this screen.
                    VictronButton(
                        text = "ACCEPT",
                        onClick = {
                            // The auto-update choice is only stored once the wizard is accepted
                            AutoUpdate.setEnabled(context, autoUpdate)
                            onBackPressed()
                        }
                    )
                }
            }
        }
    }
}

@Composable
fun OptionCard(
    title: String,
    description: String,
    onClick: () -> Unit
) {
    VictronListRow(
        title = title,
        subtitle = description,
        onClick = onClick
    )
}

/**
 * Every value is empty here, so each card shows its base description.
 */
@Preview
@Composable
fun PreviewWizardScreen() {
    VCTheme {
        WizardScreen(
            onConfigureWifi = { },
            onSelectDevice = { },
            onSetUpVrm = {},
            vrmSummary = "",
            onSetPin = { },
            onBackPressed = { },
            enteredPin = "",
            cerboIp = mutableStateOf(""),
            cerboSerial = mutableStateOf(""),
            wifiSsid = mutableStateOf("")
        )
    }
}
