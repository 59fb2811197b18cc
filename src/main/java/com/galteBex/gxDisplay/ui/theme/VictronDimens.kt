/*
 * Holds one immutable set of Compose Dp sizes for layout, covering buttons, touch targets, list
 * items, separators, the close button and switch parts; as a data class, a variant can be made
 * with copy, changing only some fields.
 */
package com.galteBex.gxDisplay.ui.theme

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * Every caller must pass the seven sizes without defaults; the rest can be overridden by name.
 * Note that switchKnobSize (28.dp) exceeds switchGrooveHeight (20.dp) by 8.dp.
 */
data class VictronDimens(
    // ── Sizes without defaults ────────────────────────────────────────────
    val buttonHeight: Dp,
    val listItemHeight: Dp,
    val listItemHorizontalMargin: Dp,
    val listItemVerticalMargin: Dp,
    val pageHorizontalMargin: Dp,
    val pageVerticalMargin: Dp,
    val drawerMargin: Dp,

    // ── Button geometry ───────────────────────────────────────────────────
    val buttonRadius: Dp = 8.dp,
    val buttonBorderWidth: Dp = 2.dp,
    val buttonSpacing: Dp = 7.dp,

    // ── Touch targets ─────────────────────────────────────────────────────
    val touchHeight: Dp = 48.dp,

    // ── List items ────────────────────────────────────────────────────────
    val listItemRadius: Dp = 8.dp,
    val listItemSpacing: Dp = 4.dp,

    // ── Separators ────────────────────────────────────────────────────────
    val separatorWidth: Dp = 1.dp,

    // ── Misc sizes ────────────────────────────────────────────────────────
    val closeButtonSize: Dp = 44.dp,
    val switchGrooveWidth: Dp = 44.dp,
    val switchGrooveHeight: Dp = 20.dp,
    val switchKnobSize: Dp = 28.dp,
)
