/*
 * Takes a provisioning admin-extras bundle from the launching intent, copies its non-empty string
 * values into private shared preferences, and runs the KioskHelper setup. onCreate reads the
 * extras, writes each present value under its own preference key, calls KioskHelper, sets a
 * Compose policy screen whose button calls accept, and then calls accept itself. accept repeats
 * the KioskHelper calls, reports RESULT_OK and finishes the activity. The composable lays out a
 * scrollable logo, title, policy text and button, with thin gray bars that follow the scroll
 * position.
 */
package com.galteBex.gxDisplay

import android.app.admin.DevicePolicyManager
import android.content.Context
import android.os.Build
import android.os.Bundle
import android.os.PersistableBundle
import android.util.Log
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Activity whose result is RESULT_OK once accept runs; onCreate calls accept directly at its end
 * as well as wiring it to the button.
 */
class FinalizeActivity : ComponentActivity() {
    private val TAG = FinalizeActivity::class.simpleName
    /**
     * Set from the extras in onCreate; holds an empty string when the bundle or key is missing, so
     * later string use never sees null.
     */
    var cerboWifiSSID: String = ""
    var cerboWifiPassword: String = ""
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Null when the intent carries no admin-extras bundle, in which case every lookup below
        // yields null and nothing is written to preferences.
        val provisioningExtras: PersistableBundle? =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                // The class-typed overload exists from API 33 (TIRAMISU); older releases fall back
                // to the untyped call below.
                intent.getParcelableExtra(
                    DevicePolicyManager.EXTRA_PROVISIONING_ADMIN_EXTRAS_BUNDLE,
                    PersistableBundle::class.java
                )
            } else {
                @Suppress("DEPRECATION")
                intent.getParcelableExtra(DevicePolicyManager.EXTRA_PROVISIONING_ADMIN_EXTRAS_BUNDLE)
            }

        // Private preferences file that receives each stored value under the same name as its
        // extras key.
        val prefs = getSharedPreferences("DeviceOwnerPrefs", Context.MODE_PRIVATE)

        // Logged whenever present, even empty, but stored only when non-empty, so an empty value
        // leaves any earlier stored URL in place.
        val cerboURL = provisioningExtras?.getString("cerboURL")
        cerboURL?.let {
            Log.d(TAG,"Cerbo URL: $it")
            if (it.isNotEmpty()) {
                val editor = prefs.edit()
                editor.putString("cerboURL", it)
                // apply writes asynchronously; the in-memory preferences update at once.
                editor.apply()
            }
        }

        val cerboIP = provisioningExtras?.getString("cerboIP")
        cerboIP?.takeIf { it.isNotEmpty() }?.let {
            val editor = prefs.edit()
            editor.putString("cerboIP", it)
            editor.apply()
        }

        // The extras key and preference key are both "cerboSERIAL" in upper case, unlike the
        // variable name.
        val cerboSerial = provisioningExtras?.getString("cerboSERIAL")
        cerboSerial?.takeIf { it.isNotEmpty() }?.let {
            val editor = prefs.edit()
            editor.putString("cerboSERIAL", it)
            editor.apply()
        }

        // Missing key and empty value both give "", and neither overwrites a previously stored
        // SSID.
        cerboWifiSSID = provisioningExtras?.getString("cerboWifiSSID") ?: ""
        cerboWifiSSID.takeIf { it.isNotEmpty() }?.let {
            val editor = prefs.edit()
            editor.putString("cerboWifiSSID", it)
            editor.apply()
        }

        cerboWifiPassword = provisioningExtras?.getString("cerboWifiPassword") ?: ""
        cerboWifiPassword.takeIf { it.isNotEmpty() }?.let {
            val editor = prefs.edit()
            editor.putString("cerboWifiPassword", it)
            editor.apply()
        }

        // The password is not part of this log line; missing values print as null except the SSID,
        // which prints empty.
        Log.d("PolicyComplianceScreen", "Setup OK $cerboURL $cerboIP $cerboSerial $cerboWifiSSID")

        // Configure the kiosk mode
        val kioskHelper = KioskHelper(this)
        // Called once here and again inside accept, so the same setup runs twice per onCreate.
        kioskHelper.setupAsLauncher()
        kioskHelper.setupDisplay()

        // Set the activity content
        setContent {
            PolicyComplianceScreen(
                onAccept = { accept() }
            )
        }

        // Accept right away without waiting for the user
        accept();
    }

    /**
     * Each call builds a fresh KioskHelper, runs setupAsLauncher then setupDisplay, and only then
     * sets RESULT_OK for the caller before finishing.
     */
    internal fun accept() {
        val kioskHelper = KioskHelper(this)
        kioskHelper.setupAsLauncher()
        kioskHelper.setupDisplay()
        setResult(RESULT_OK)
        finish()
    }

    @Composable
    fun PolicyComplianceScreen(onAccept: () -> Unit)
    {
        // Remembered across recompositions; the shadow bars below read its value and maxValue.
        val scrollState = rememberScrollState()

        Box(
            modifier = Modifier.fillMaxSize()
        ) {
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .verticalScroll(scrollState),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // Logo height tracks the screen, for example 800 dp tall gives 800 × 0.1 = 80 dp,
                // scaled to fit without cropping.
                Image(
                    painter = painterResource(id = R.drawable.logovictron),
                    contentDescription = "Logo",
                    modifier = Modifier
                        .fillMaxWidth()
                        .size((LocalConfiguration.current.screenHeightDp * 0.1f).dp)
                        .padding(top = 0.dp)
                        .padding(bottom = 0.dp),
                    contentScale = ContentScale.Fit
                )
                Text("Policy Compliance", fontSize = 30.sp, modifier = Modifier.padding(top = 20.dp), textAlign = TextAlign.Center)
                // Headings are wrapped in bold spans, and plain appends between them stay in the
                // default weight.
                val policyText = buildAnnotatedString {
                    withStyle(style = SpanStyle(fontWeight = FontWeight.Bold)) {
                        append("Welcome to the official Victron Energy application.\n\n")
                    }
                    append("This device is locked to operate exclusively as a external display for Victron Energy GX products, you acknowledge and agree to the following conditions:\n\n")

                    withStyle(style = SpanStyle(fontWeight = FontWeight.Bold)) {
                        append("1. Restricted Use: ")
                    }
                    append("This device is restricted to this application and cannot access other apps, system settings, or additional functionalities.\n\n")

                    withStyle(style = SpanStyle(fontWeight = FontWeight.Bold)) {
                        append("2. Device Unlocking: ")
                    }
                    append("he only way to unlock this device is by performing a factory reset, which will erase all current data and settings, restoring the device to its original state. This application provides an option to reset the device, but it may not always be accessible. In such cases, refer to the device manual for alternative methods to perform a factory reset.\n\n")
                }
                Text(
                    text = policyText,
                    fontSize = 20.sp,
                    modifier = Modifier.padding(20.dp),
                    textAlign = TextAlign.Justify
                )
                // Tapping runs the onAccept lambda, which onCreate binds to accept.
                Button(onClick = onAccept, modifier = Modifier.padding(20.dp)) {
                    Text("I Agree")
                }
            }

            // Top shadow
            if (scrollState.value > 0) {
                // Drawn only after scrolling away from the top, since value starts at 0.
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(8.dp)
                        .align(Alignment.TopCenter)
                        .background(Color.Gray.copy(alpha = 0.3f))
                )
            }

            // Bottom shadow
            if (scrollState.value < scrollState.maxValue) {
                // Shown while content remains below; if everything fits, maxValue is 0 and neither
                // bar appears.
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(8.dp)
                        .align(Alignment.BottomCenter)
                        .background(Color.Gray.copy(alpha = 0.3f))
                )
            }
        }
    }
}
