/*
 * Provides prebuilt composables for the setup wizard: a PIN set heading, and a WizardScreen filled
 * with fixed sample values and callbacks that do nothing. The wizard can therefore render without
 * real device, network or PIN state.
 */
package com.galteBex.gxDisplay

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import com.galteBex.gxDisplay.ui.theme.victronColors

object SetupWizardComposables {

    val pinSetTitle: @Composable () -> Unit = {
        Text(
            "PIN set",
            color = victronColors.fontPrimary,
            style = MaterialTheme.typography.headlineSmall,
        )
    }

    /**
     * Each remember keeps its mutableStateOf across recompositions, so the sample IP, serial and
     * SSID stay the same object instead of being recreated on every redraw.
     */
    val wizardContent: @Composable () -> Unit = {
        WizardScreen(
            onConfigureWifi = {},
            onSelectDevice = {},
            onSetUpVrm = {},
            vrmSummary = "Not paired",
            onSetPin = {},
            onBackPressed = {},
            enteredPin = "12345678",
            cerboIp = remember { mutableStateOf("192.168.1.22") },
            cerboSerial = remember { mutableStateOf("HHPPEETTYY2") },
            wifiSsid = remember { mutableStateOf("MyNetwork") }
        )
    }

}
