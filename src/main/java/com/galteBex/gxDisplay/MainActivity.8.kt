package com.galteBex.gxDisplay

import androidx.activity.ComponentActivity
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.unit.dp
import androidx.core.graphics.drawable.toBitmap
import com.galteBex.gxDisplay.ui.theme.victronColors
import com.galteBex.gxDisplay.ui.theme.VictronSecondaryButton
import kotlinx.coroutines.delay

class MainActivity : ComponentActivity() {
    private val connectingRetryAfterMs: Long
    private val connectingIconPx: Int
    private val connectingIconSizeDp: Int
    private val connectingBarWidthDp: Int

    /**
     * Full-screen waiting view for a switch to target. onRetry can only be triggered once the
     * retry button has appeared after the delay.
     */
    @Composable
    fun ConnectingScreen(
        target: Connecting,
        onRetry: () -> Unit,
    ) {
        // Once we have been waiting on the same [target] for
        // [connectingRetryAfterMs], surface a "RETRY" button. Keyed on
        // [target] so the timer resets when we move to a new attempt.
        var showRetry by remember(target) { mutableStateOf(false) }
        // Restarted whenever target changes. If the screen leaves composition first, the delay is
        // cancelled and showRetry is never set.
        LaunchedEffect(target) {
            delay(connectingRetryAfterMs)
            showRetry = true
        }

        // A single Float pulsing the icon's alpha between 0.55 and 1.
        val infiniteTransition = rememberInfiniteTransition(label = "connecting")
        // With RepeatMode.Reverse each 900 ms leg runs one way, so one full dim-and-brighten cycle
        // takes 1.8 s.
        val pulse by infiniteTransition.animateFloat(
            initialValue = 0.55f,
            targetValue = 1f,
            animationSpec = infiniteRepeatable(
                animation = tween(durationMillis = 900),
                repeatMode = RepeatMode.Reverse,
            ),
            label = "pulse",
        )

        // Render the app's own icon once at a fixed pixel size.
        val iconBitmap = remember {
            // remember has no key, so the icon is read and rasterised only on first composition.
            // Its pixel size comes from connectingIconPx, while its on-screen size comes from
            // connectingIconSizeDp, so the bitmap is scaled to fit.
            packageManager.getApplicationIcon(packageName)
                .toBitmap(connectingIconPx, connectingIconPx)
                .asImageBitmap()
        }

        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(victronColors.pageBackground),
            contentAlignment = Alignment.Center,
        ) {
            Column(
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // The icon is decorative and the label below carries the meaning, so it has no
                // content description.
                Image(
                    bitmap = iconBitmap,
                    contentDescription = null,
                    modifier = Modifier
                        .size(connectingIconSizeDp.dp)
                        .alpha(pulse),
                )
                Spacer(Modifier.height(24.dp))
                // One-liner telling the user which direction we're switching.
                val label = if (target.viaVrm) "Switching to Remote" else "Switching to Local"
                Text(
                    label,
                    style = MaterialTheme.typography.headlineMedium,
                    color = victronColors.fontPrimary,
                )
                // Optional secondary line with the target's detail text.
                if (target.detail.isNotEmpty()) {
                    // Kept inside the check so an empty detail leaves no extra gap.
                    Spacer(Modifier.height(6.dp))
                    Text(
                        target.detail,
                        style = MaterialTheme.typography.bodyLarge,
                        color = victronColors.fontSecondary,
                    )
                }
                Spacer(Modifier.height(24.dp))
                // With no progress value the indicator is indeterminate. RoundedCornerShape(50) is
                // a percentage, which gives fully rounded ends.
                LinearProgressIndicator(
                    modifier = Modifier
                        .width(connectingBarWidthDp.dp)
                        .clip(RoundedCornerShape(50)),
                    color = victronColors.fontPrimary,
                    trackColor = victronColors.fontSecondary.copy(alpha = 0.25f),
                )
                // The spacer sits inside the condition so no trailing gap appears before the
                // button exists.
                if (showRetry) {
                    Spacer(Modifier.height(24.dp))
                    VictronSecondaryButton(
                        text = "RETRY",
                        onClick = onRetry,
                    )
                }
            }
        }
    }
}
