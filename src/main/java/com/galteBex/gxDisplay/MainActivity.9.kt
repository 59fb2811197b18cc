package com.galteBex.gxDisplay

import androidx.activity.ComponentActivity
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.graphics.drawable.toBitmap
import com.galteBex.gxDisplay.ui.theme.victronColors

class MainActivity : ComponentActivity() {

    /**
     * Pixels, not dp.
     */
    private val toastIconPx = 40
    private val toastTextSizeSp = 16
    private val toastIconSizeDp = 20
    private val progressBarHeightDp = 6
    private val toastBottomMarginDp = 48

    // Toast-style download indicator; a negative percent shows an indeterminate bar.
    @Composable
    fun DownloadProgressBar(percent: Int) {
        val determinate = percent >= 0
        // Maps percent to a 0..1 fill fraction, so 37 becomes 0.37 and is reached over 450 ms; a
        // negative percent targets 0.
        val animated by animateFloatAsState(
            targetValue = if (determinate) percent / 100f else 0f,
            animationSpec = tween(durationMillis = 450),
            label = "downloadProgress"
        )
        // Colours are swapped on purpose: the pill uses the font colour and the text and bar use
        // the page colour, so the toast contrasts with the page.
        val textColor = victronColors.fontPrimary
        val barColor = victronColors.pageBackground
        // Remembered so the icon is fetched and rasterised once, not on every recomposition as the
        // percent changes; it is drawn 40 px square and scaled to 20 dp.
        val appIcon = remember {
            packageManager.getApplicationIcon(packageName)
                .toBitmap(toastIconPx, toastIconPx)
                .asImageBitmap()
        }
        Box(
            modifier = Modifier.fillMaxSize(),
            contentAlignment = Alignment.BottomCenter
        ) {
            // The Column takes the width of its widest child; the bar fills that width.
            Column(
                modifier = Modifier
                    .padding(bottom = toastBottomMarginDp.dp)
                    .width(IntrinsicSize.Max)
                    .background(  
                        color = textColor,
                        shape = RoundedCornerShape(50)
                    )
                    .padding(horizontal = 20.dp, vertical = 12.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Row(
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Image(
                        bitmap = appIcon,
                        contentDescription = null,
                        modifier = Modifier
                            .size(toastIconSizeDp.dp)
                            .clip(CircleShape)
                    )
                    Spacer(modifier = Modifier.width(10.dp))
                    // Tabular figures keep every digit the same width, so the pill does not jitter
                    // as the percent ticks.
                    Text(
                        text = if (determinate) "Downloading update $percent%" else "Downloading update",
                        color = barColor,
                        style = MaterialTheme.typography.bodyMedium.copy(
                            fontFeatureSettings = "tnum",
                            fontSize = toastTextSizeSp.sp
                        )
                    )
                }
                Spacer(modifier = Modifier.height(8.dp))
                // Track at 25% alpha; a radius of half the 6 dp height gives fully round ends.
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(progressBarHeightDp.dp)
                        .background(barColor.copy(alpha = 0.25f), RoundedCornerShape(progressBarHeightDp.dp / 2f)),
                    contentAlignment = Alignment.TopStart
                ) {
                    // TopStart alignment makes the fill grow from the left edge of the track.
                    if (determinate) {
                        Box(
                            modifier = Modifier
                                .fillMaxWidth(animated)
                                .fillMaxHeight()
                                .background(barColor, RoundedCornerShape(progressBarHeightDp.dp / 2f))
                        )
                    } else {
                        // Uses the same colours and clipping as the determinate bar so switching
                        // modes keeps the look.
                        LinearProgressIndicator(
                            modifier = Modifier
                                .fillMaxSize()
                                .clip(RoundedCornerShape(progressBarHeightDp.dp / 2f)),
                            color = barColor,
                            trackColor = barColor.copy(alpha = 0.25f)
                        )
                    }
                }
            }
        }
    }
}
