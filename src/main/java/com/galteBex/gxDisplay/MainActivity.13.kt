package com.galteBex.gxDisplay

import android.content.Context
import androidx.activity.ComponentActivity
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay

class MainActivity : ComponentActivity() {
    // State of a connection attempt: whether it goes through VRM, and a detail text.
    data class Connecting(val viaVrm: Boolean, val detail: String)

    @Composable
    fun StatusOverlay(showBattery: Boolean) {
        val context = LocalContext.current
        /**
         * Starts at 0, which shows red until the effect below does its first read.
         */
        val batteryLevel = remember { mutableStateOf(0) }

        // Refresh the battery level every 30 seconds.
        LaunchedEffect(Unit) {
            // Runs only while this composable stays in composition and stops when it leaves,
            // because delay is cancellable. It keeps polling even while showBattery is false.
            while (true) {
                batteryLevel.value = getBatteryLevel(context)
                delay(30000L)
            }
        }

        if (showBattery) {
            Box(modifier = Modifier.fillMaxSize().padding(8.dp)) {
                Row(
                    modifier = Modifier.align(Alignment.TopEnd),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    if (showBattery) {
                        Canvas(
                            modifier = Modifier.size(14.dp),
                            onDraw = remember {
                                {
                                    val stroke = 1.5.dp.toPx()

                                    val headWidth = 4.dp.toPx()
                                    // The head takes the top 35% of the canvas and the body takes
                                    // the rest. On 14dp that is about 4.9dp of head.
                                    val headHeight = size.height * 0.35f

                                    val bodyLeft = 0f
                                    val bodyTop = headHeight
                                    val bodyRight = size.width
                                    val bodyBottom = size.height

                                    drawRect(
                                        color = Color.Gray,
                                        topLeft = Offset(bodyLeft, bodyTop),
                                        size = Size(bodyRight - bodyLeft, bodyBottom - bodyTop),
                                        style = Stroke(width = stroke)
                                    )

                                    drawRect(
                                        color = Color.Gray,
                                        topLeft = Offset((size.width - headWidth) / 2f, 0f),
                                        size = Size(headWidth, headHeight),
                                        style = Stroke(width = stroke)
                                    )

                                    // Y where the fill starts, measured from the top. The level is
                                    // taken as a percentage, so 100 gives 0 (full height), and 25
                                    // on a 14dp canvas gives 0.75 × 14 = 10.5dp, leaving only the
                                    // lower quarter filled.
                                    val fillHeight =
                                        bodyBottom * (1f - (batteryLevel.value / 100f))

                                    // Drawn after both outlines so the fill covers them. Above 20
                                    // is white, 11 to 20 is yellow, and 10 or below is red.
                                    drawRect(
                                        color = when {
                                            batteryLevel.value > 20 -> Color.White
                                            batteryLevel.value > 10 -> Color.Yellow
                                            else -> Color.Red
                                        },
                                        topLeft = Offset(bodyLeft, fillHeight),
                                        size = Size(bodyRight, bodyBottom),
                                    )
                                }
                            }
                        )

                        Spacer(Modifier.width(8.dp))

                        BasicText(
                            text = "${batteryLevel.value}%",
                            style = TextStyle(
                                color = when {
                                    // Uses the same thresholds as the icon fill, so the text and
                                    // icon change colour together.
                                    batteryLevel.value > 20 -> Color.hsl(0f, 0f, 0.47f)
                                    batteryLevel.value > 10 -> Color.hsl(30f, 1f, 0.50f)
                                    else -> Color.Red
                                },
                                fontSize = 16.sp,
                                fontWeight = FontWeight.Bold
                            ),
                        )
                    }
                }
            }
        }
    }
}
