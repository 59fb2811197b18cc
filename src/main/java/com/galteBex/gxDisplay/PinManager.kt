/*
 * Stores a numeric PIN in the DeviceOwnerPrefs shared preferences and offers Compose dialogs to
 * set and check it. PinManager is the only code here that touches the stored value. SetPinDialog
 * writes through savePin, and VerifyPinDialog compares typed input against getPin. PinScreen holds
 * one remembered PinManager and a show flag for each dialog. Each button sets a flag, and the
 * dialog's onDismiss clears it. Both dialogs drop every non-digit character as it is typed, so a
 * PIN set through the dialog and every typed guess hold digits only.
 */
package com.galteBex.gxDisplay

import android.content.Context
import android.content.SharedPreferences
import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import com.galteBex.gxDisplay.ui.theme.VictronButton
import com.galteBex.gxDisplay.ui.theme.VictronTextField
import com.galteBex.gxDisplay.ui.theme.victronColors
import com.galteBex.gxDisplay.ui.theme.victronDimens

/**
 * Thin wrapper over the DeviceOwnerPrefs file, the same file that holds the autorotate setting,
 * with the PIN kept as a plain string under the key "PIN".
 */
class PinManager(context: Context) {
    private val sharedPreferences: SharedPreferences = context.getSharedPreferences("DeviceOwnerPrefs", Context.MODE_PRIVATE)

    /**
     * apply() updates the in-memory preferences at once and writes to disk in the background, so a
     * getPin right after this sees the new value.
     */
    fun savePin(pin: String) {
        sharedPreferences.edit().putString("PIN", pin).apply()
    }

    /**
     * Null until a PIN has been saved.
     */
    fun getPin(): String? {
        return sharedPreferences.getString("PIN", null)
    }

    /**
     * True for any stored string, including an empty one saved by a caller other than
     * SetPinDialog.
     */
    fun isPinSet(): Boolean {
        return sharedPreferences.getString("PIN", null) != null
    }
}


@Composable
fun SetPinDialog(
    pinManager: PinManager,
    onDismiss: () -> Unit,
    onPinSet: (String) -> Unit,
) {
    // Survives recomposition but starts empty each time the dialog enters composition.
    var pin by remember { mutableStateOf("") }
    val colors = victronColors

    // An empty field does nothing and the dialog stays open. Otherwise it saves first, then
    // reports the PIN, then closes, so onPinSet already sees the PIN stored.
    fun acceptPin() {
        if (pin.isNotEmpty()) {
            pinManager.savePin(pin)
            onPinSet(pin)
            onDismiss()
        }
    }

    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            VictronButton(
                text = "SET PIN",
                onClick = ::acceptPin,
            )
        },
        dismissButton = {
            TextButton(onClick = onDismiss) {
                Text("CANCEL", color = colors.fontSecondary, style = MaterialTheme.typography.labelLarge)
            }
        },
        title = {
            Text("Set PIN", color = colors.fontPrimary, style = MaterialTheme.typography.headlineSmall)
        },
        text = {
            Column(
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                Text("Enter your new PIN", color = colors.fontSecondary, style = MaterialTheme.typography.bodyLarge)
                Spacer(modifier = Modifier.height(12.dp))
                // Typing or pasting "12a3" leaves "123", because every non-digit is removed before
                // the state is set.
                VictronTextField(
                    value = pin,
                    onValueChange = { newValue -> pin = newValue.filter { it.isDigit() }
                    },
                    label = "PIN",
                    keyboardOptions = KeyboardOptions(
                        keyboardType = KeyboardType.NumberPassword,
                        imeAction = ImeAction.Done,
                    ),
                    keyboardActions = KeyboardActions(onDone = { acceptPin() }),
                )
            }
        },
        shape = RoundedCornerShape(victronDimens.listItemRadius),
        containerColor = colors.backgroundPrimary,
    )
}

@Composable
fun VerifyPinDialog(
    pinManager: PinManager,
    onDismiss: () -> Unit,
    onSuccess: () -> Unit,
) {
    var pinInput by remember { mutableStateOf("") }
    // Read again on every recomposition, so a PIN saved while this dialog is open is the one
    // compared.
    val savedPin = pinManager.getPin()
    val context = LocalContext.current
    val colors = victronColors

    fun verifyPin() {
        // With no PIN saved, savedPin is null and never equals the non-null input, so every
        // attempt shows Incorrect PIN.
        if (pinInput == savedPin) {
            onSuccess()
        } else {
            // A wrong PIN keeps the dialog open and leaves the typed digits in the field.
            Toast.makeText(
                context,
                "Incorrect PIN",
                Toast.LENGTH_SHORT,
            ).show()
        }
    }

    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            VictronButton(
                text = "VERIFY",
                onClick = ::verifyPin,
            )
        },
        dismissButton = {
            TextButton(onClick = onDismiss) {
                Text("CANCEL", color = colors.fontSecondary, style = MaterialTheme.typography.labelLarge)
            }
        },
        title = {
            Text("Verify PIN", color = colors.fontPrimary, style = MaterialTheme.typography.headlineSmall)
        },
        text = {
            Column(
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                Text("Enter your PIN", color = colors.fontSecondary, style = MaterialTheme.typography.bodyLarge)

                Spacer(modifier = Modifier.height(12.dp))
                VictronTextField(
                    value = pinInput,
                    onValueChange = { newValue -> pinInput = newValue.filter { it.isDigit() }
                    },
                    label = "PIN",
                    visualTransformation = PasswordVisualTransformation(),
                    keyboardOptions = KeyboardOptions(
                        keyboardType = KeyboardType.NumberPassword,
                        imeAction = ImeAction.Done,
                    ),
                    keyboardActions = KeyboardActions(onDone = { verifyPin() }),
                )
            }
        },
        shape = RoundedCornerShape(victronDimens.listItemRadius),
        containerColor = colors.backgroundPrimary,
    )
}

@Composable
fun PinScreen(context: Context) {
    // Created once and reused across recompositions, so both dialogs share the same preferences
    // handle.
    val pinManager = remember {
        PinManager(
            context,
        )
    }
    var showSetPinDialog by remember { mutableStateOf(false) }
    var showVerifyPinDialog by remember { mutableStateOf(false) }

    Column(
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        VictronButton(
            text = "SET PIN",
            onClick = { showSetPinDialog = true },
        )
        Spacer(modifier = Modifier.height(victronDimens.buttonSpacing))
        VictronButton(
            text = "VERIFY PIN",
            onClick = { showVerifyPinDialog = true },
        )

        // The flag is cleared only through onDismiss, which SetPinDialog calls after a successful
        // save or on cancel.
        if (showSetPinDialog) {
            SetPinDialog(
                pinManager = pinManager,
                onDismiss = { showSetPinDialog = false },
                onPinSet = { _ -> },
            )
        }

        if (showVerifyPinDialog) {
            // onSuccess only shows a toast and leaves showVerifyPinDialog set, so this dialog
            // stays up after a correct PIN until it is dismissed.
            VerifyPinDialog(
                pinManager = pinManager,
                onDismiss = { showVerifyPinDialog = false },
                onSuccess = { Toast.makeText(context, "PIN Verified", Toast.LENGTH_SHORT).show() },
            )
        }
    }
}

@Preview
@Composable
fun DefaultPreview() {
    // The preview passes the composition's own context, so PinManager reads the preferences of
    // whatever context the preview runs in.
    PinScreen(LocalContext.current)
}
