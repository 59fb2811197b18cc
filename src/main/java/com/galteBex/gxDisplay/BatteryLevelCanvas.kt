/*
 * Draws a battery icon as two rectangles: a grey body, then a level bar whose width scales with
 * batteryLevel as a percentage and whose colour depends on that level.
 */
package com.galteBex.gxDisplay

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.unit.dp
import kotlin.math.roundToInt

internal class BatteryLevelCanvas(
    private val batteryLevel: MutableState<Int>,
) : (DrawScope) -> Unit {
    override fun invoke(canvas: DrawScope) {
        val endCapColor = Color.hsl(0f, 0f, 0.47f)

        val endCapWidth = 4.dp
        // The body height is 70% of the canvas height, rounded to two decimals (33.333 px gives
        // 23.33). The body is endCapWidth wider than the canvas.
        canvas.drawRect(
            endCapColor,
            topLeft = Offset(
                with(canvas) { 0.dp.toPx() },
                with(canvas) { 3.dp.toPx() }
            ),
            size = canvas.size.copy(
                width = canvas.size.width + with(canvas) { endCapWidth.toPx() },
                height = (((canvas.size.height * 0.7f) * 100).roundToInt() / 100f)
            )
        )

        // Levels above 20 draw black, 11 to 20 draw orange, and 10 or below draw red.
        val levelColor = when {
            batteryLevel.value > 20 -> Color.Black
            batteryLevel.value > 10 -> Color.hsl(30f, 1f, 0.5f)
            else -> Color.Red
        }

        // padding of 1 dp
        val innerPadding = 1.dp

        // The bar width is (canvas width + half of endCapWidth) × level/100. For example, at 2 px
        // per dp, a 100 px canvas at level 50 gives (100 + 4) × 0.5 = 52 px. The bar height is the
        // body height minus 2 dp.
        canvas.drawRect(
            levelColor,
            topLeft = Offset(
                with(canvas) { innerPadding.toPx() },
                with(canvas) { endCapWidth.toPx() }
            ),
            size = canvas.size.copy(
                width = (canvas.size.width + with(canvas) { (endCapWidth / 2).toPx() }) * (batteryLevel.value / 100f),

                height = (((canvas.size.height * 0.7f) * 100).roundToInt() / 100f) - with(canvas) {
                    (innerPadding * 2).toPx()
                }
            )
        )
    }

}
