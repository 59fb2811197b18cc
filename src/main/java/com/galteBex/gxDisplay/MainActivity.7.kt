package com.galteBex.gxDisplay

import androidx.activity.ComponentActivity
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import com.galteBex.gxDisplay.ui.theme.VictronListRow
import com.galteBex.gxDisplay.ui.theme.victronColors
import com.galteBex.gxDisplay.ui.theme.victronDimens

class MainActivity : ComponentActivity() {

    /**
     * Shows a row with the caller's URL. Tapping it opens a dialog whose Confirm passes the edited
     * text to onUrlSubmit without checks, so an empty string goes through too.
     */
    @Composable
    fun UrlInputButton(
        urlText: String,
        modifier: Modifier = Modifier,
        onUrlSubmit: (String) -> Unit
    ) {
        // Kept with remember rather than rememberSaveable, so an open dialog is closed when the
        // activity is recreated.
        var showDialog = remember {
            mutableStateOf(false)
        }
        // Seeded from urlText only on first composition. Later urlText changes don't reset it, and
        // Cancel keeps the edit, so reopening shows the last typed text.
        var url = remember {
            mutableStateOf(urlText)
        }
        // Shows urlText, not the draft, so the row changes only when the caller passes a new
        // value.
        VictronListRow(
            "Custom URL",
            modifier = modifier,
            onClick = { showDialog.value = !showDialog.value },
            trailingText = urlText
        )
        if (showDialog.value) {
            // Every handler toggles showDialog while it is true, so each one closes the dialog.
            // Confirm closes it before calling onUrlSubmit.
            AlertDialog(
                containerColor = victronColors.backgroundPrimary,
                shape = RoundedCornerShape(victronDimens.listItemRadius),
                dismissButton = {
                    TextButton(
                        onClick = { showDialog.value = !showDialog.value }
                    ) {
                        Text(
                            text = "Cancel",
                            color = victronColors.primaryTextColor
                        )
                    }
                },
                onDismissRequest = { showDialog.value = !showDialog.value },
                confirmButton = {
                    TextButton(
                        onClick = {
                            showDialog.value = !showDialog.value
                            onUrlSubmit(url.value)
                        }
                    ) {
                        Text(
                            text = "Confirm",
                            color = victronColors.primaryTextColor
                        )
                    }
                },
                title = {
                    Text(text = "Custom URL")
                },
                text = {
                    OutlinedTextField(
                        colors = TextFieldDefaults.colors(
                            unfocusedContainerColor = victronColors.containerTranslucent,
                            focusedContainerColor = victronColors.containerTranslucent,
                            disabledContainerColor = victronColors.containerTranslucent,
                            errorIndicatorColor = Color.Red,
                            focusedIndicatorColor = victronColors.primaryColor,
                            focusedLabelColor = victronColors.primaryTextColor,
                            unfocusedIndicatorColor = victronColors.primaryTextColor,
                            unfocusedLabelColor = victronColors.primaryTextColor,
                        ),
                        label = { Text("Enter Custom URL") },
                        value = url.value,
                        onValueChange = { url.value = it }
                    )
                }
            )
        }
    }
}
