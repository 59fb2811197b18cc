/*
 * Supplies a provisioning mode to whatever started it for a result, in the form Android's
 * device-policy provisioning flow reads. onCreate shows a Compose screen with a logo, a title,
 * agreement text and one button. Pressing the button puts the fully managed device mode into
 * EXTRA_PROVISIONING_MODE and ends the activity through finishWithIntent, which sets the result
 * before finishing. A second handler builds the managed profile answer the same way.
 */
package com.galteBex.gxDisplay

import android.app.admin.DevicePolicyManager
import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

class GetProvisioningModeActivity : ComponentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContent {
            ProvisioningModeScreen()
        }
    }

    @Composable
    fun ProvisioningModeScreen() {
        // SpaceBetween spreads the children over the full height, so the logo sits at the top edge
        // and the button at the bottom, with the free space shared between the texts.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(20.dp),
            verticalArrangement = Arrangement.SpaceBetween,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {

            // The box is a tenth of the screen height, so an 800 dp tall screen gives 80 dp;
            // ContentScale.Fit scales the logo to fit inside that box without cropping.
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

            Text(
                text = "LEGAL COMMENT",
                modifier = Modifier.padding(top = 20.dp),
                fontSize = 30.sp,
                textAlign = TextAlign.Center
            )

            // The agreement is shown only as justified text; pressing the button is the sole
            // acceptance step, and nothing about acceptance is recorded here.
            Text(
                text = "This is a legal agreement between you and Acme Devices Ltd. By clicking the button below, you agree to the terms and conditions of this agreement.",
                fontSize = 20.sp,
                textAlign = TextAlign.Justify
            )
            Text(
                text = "The software is provided \"as is,\" without warranty of any kind, express or implied, including but not limited to the warranties of merchantability, fitness for a particular purpose, and noninfringement. In no event shall the authors or copyright holders be liable for any claim, damages, or other liability, whether in an action of contract, tort, or otherwise, arising from, out of, or in connection with the software or the use or other dealings in the software.",
                fontSize = 20.sp,
                textAlign = TextAlign.Justify
            )
            // Centered button at the bottom
            Button(
                onClick = { onDoButtonClick() }
            ) { Text("Proceed to Provisioning") }
        }
    }

    /**
     * Answers the provisioning request with the fully managed device mode; this is the path the
     * button takes.
     */
    private fun onDoButtonClick() {
        val resultIntent = Intent().apply {
            putExtra(
                DevicePolicyManager.EXTRA_PROVISIONING_MODE, DevicePolicyManager.PROVISIONING_MODE_FULLY_MANAGED_DEVICE)
        }
        finishWithIntent(resultIntent)
    }

    /**
     * Builds the managed profile answer instead, through the same finishWithIntent path.
     */
    private fun onWPCButtonClick() {
        val resultIntent = Intent().apply {
            putExtra(
                DevicePolicyManager.EXTRA_PROVISIONING_MODE, DevicePolicyManager.PROVISIONING_MODE_MANAGED_PROFILE
            )
        }
        finishWithIntent(resultIntent)
    }

    /**
     * setResult must come before finish so the caller receives RESULT_OK together with the mode
     * extra.
     */
    private fun finishWithIntent(intent: Intent) {
        setResult(RESULT_OK, intent)
        finish() // Close the activity
    }
}
