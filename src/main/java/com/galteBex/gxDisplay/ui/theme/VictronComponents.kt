package com.galteBex.gxDisplay.ui.theme

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.DialogProperties
import com.galteBex.gxDisplay.R
import java.util.Locale

// Reusable building blocks for the Compose settings UI. Every color and dimension is read from
// the Victron theme.

/**
 * Victron on/off toggle, drawn as a solid knob over a groove colored by state:
 *
 * - unchecked: groove transparent with a 2dp `switch/groove-border-off` ring
 * - checked:   groove filled `switch/groove-on`, no ring
 * - disabled:  groove/ring/knob `background-disabled`
 *
 * The knob is white while enabled.
 */
@Composable
fun VictronSwitch(
    checked: Boolean,
    onCheckedChange: ((Boolean) -> Unit)?,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
) {
    val vc = victronColors
    // Groove is 44dp wide and the knob is 28dp; with the 2dp overhang the knob spans -2..26dp when
    // off and 18..46dp when on.
    val width = victronDimens.switchGrooveWidth
    val height = victronDimens.switchGrooveHeight
    val knobSize = victronDimens.switchKnobSize

    // The knob overhangs the groove by 2dp at either end.
    val knobX by animateDpAsState(
        targetValue = if (checked) width - knobSize + 2.dp else (-2).dp,
        label = "switchKnob",
    )
    val grooveColor by animateColorAsState(
        targetValue = when {
            // A disabled checked switch fills with the disabled color; a disabled unchecked one
            // stays transparent and shows only its disabled ring.
            !enabled && checked -> vc.backgroundDisabled
            checked -> vc.switchGrooveOn
            else -> Color.Transparent // off groove: transparent fill, ring drawn below
        },
        label = "switchGroove",
    )
    // When disabled, the knob matches the groove and ring color, so only its 2dp shadow sets it
    // apart.
    val knobColor = if (enabled) Color.White else vc.backgroundDisabled

    // The 4dp extra width gives the 2dp knob overhang room at each end, since the groove is
    // centered inside this box.
    Box(
        modifier = modifier
            .size(4.dp + width, victronDimens.touchHeight)
            .then(
                if (onCheckedChange != null) {
                    // The toggle behavior and its semantics exist only with a callback; with null
                    // the switch is inert and ignores taps.
                    Modifier.toggleable(
                        value = checked,
                        enabled = enabled,
                        onValueChange = onCheckedChange,
                    )
                } else Modifier
            ),
        contentAlignment = Alignment.Center,
    ) {
        // The 28dp knob is taller than the 20dp groove and overflows it vertically; nothing here
        // clips it.
        Box(
            modifier = Modifier
                .width(width)
                .height(height)
                .background(grooveColor, RoundedCornerShape(50))
                .then(
                    // Off state keeps the groove-border-off ring (no border when on); disabled ring
                    // uses background-disabled.
                    if (checked) Modifier
                    else Modifier.border(
                        2.dp,
                        if (enabled) vc.switchGrooveBorderOff else vc.backgroundDisabled,
                        RoundedCornerShape(50),
                    )
                ),
            contentAlignment = Alignment.TopStart,
        ) {
            // Solid knob sitting above the groove fill — the visible round handle.
            Box(
                modifier = Modifier
                    .offset(x = knobX)
                    .align(Alignment.CenterStart)
                    .size(knobSize)
                    .shadow(2.dp, CircleShape)
                    .background(knobColor, CircleShape),
            )
        }
    }
}

/**
 * A standard tappable/inert list row: title, optional secondary text below it, an optional
 * right-aligned value, and an optional trailing slot. Tappable rows without a trailing slot show a
 * chevron.
 */
@Composable
fun VictronListRow(
    title: String,
    modifier: Modifier = Modifier,
    subtitle: String? = null,
    value: String? = null,
    titleColor: Color? = null,
    enabled: Boolean = true,
    onClick: (() -> Unit)? = null,
    trailing: (@Composable RowScope.() -> Unit)? = null,
    valueLeadingContent: (@Composable () -> Unit)? = null,
) {
    val vc = victronColors
    val dims = victronDimens
    // Remembered so the same source survives recomposition and the pressed state below tracks this
    // row's clicks; without onClick it is never pressed.
    val interactionSource = remember { MutableInteractionSource() }
    // Visual press background so taps give clear feedback: the row switches to the
    // list-item-down background while pressed and reverts on release.
    val pressed by interactionSource.collectIsPressedAsState()
    val rowShape = RoundedCornerShape(dims.listItemRadius)
    // The background comes before clickable and padding in the chain, so the pressed fill covers
    // the padded area and the whole padded row is the tap target.
    val rowBg = if (pressed) vc.listItemDownBackground else vc.listItemBackground
    Row(
        modifier = modifier
            .fillMaxWidth()
            .defaultMinSize(minHeight = dims.listItemHeight)
            .background(rowBg, rowShape)
            .then(
                if (onClick != null) {
                    // Disabled rows keep their normal background because a disabled clickable
                    // never reports a press.
                    Modifier.clickable(
                        interactionSource = interactionSource,
                        // null indication + our own background above gives a clean, unclipped press
                        // highlight that stays inside the row's rounded bounds.
                        indication = null,
                        enabled = enabled,
                        onClick = onClick,
                    )
                } else Modifier
            )
            .padding(horizontal = dims.listItemHorizontalMargin, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The title column takes the remaining width (half of it beside a value), so the value and
        // trailing content stay at the right edge and long titles wrap instead.
        Column(modifier = Modifier.weight(1f)) {
            Text(
                text = title,
                style = MaterialTheme.typography.bodyLarge,
                color = titleColor ?: if (enabled) vc.fontPrimary else vc.fontDisabled,
            )
            // Empty strings are treated like null, so no blank line is left under the title.
            if (!subtitle.isNullOrEmpty()) {
                Text(
                    text = subtitle,
                    style = MaterialTheme.typography.bodySmall,
                    color = vc.listItemSecondaryText,
                )
            }
        }
        // Content leading the value sits just left of it (or of the trailing end when no value).
        if (valueLeadingContent != null) {
            valueLeadingContent()
            Spacer(Modifier.width(dims.listItemSpacing))
        }
        // Same rule: an empty value draws nothing. The value takes the other half, right-aligned,
        // and a long one is cut short on one line, so the title keeps its room.
        if (!value.isNullOrEmpty()) {
            Text(
                text = value,
                style = MaterialTheme.typography.bodyLarge,
                color = vc.fontSecondary,
                textAlign = TextAlign.End,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.weight(1f),
            )
        }
        // A trailing slot replaces the chevron; the chevron appears only for clickable rows
        // without one.
        if (trailing != null) {
            Spacer(Modifier.width(dims.listItemSpacing))
            trailing()
        } else if (onClick != null) {
            // Trailing chevron marking the row as tappable.
            Spacer(Modifier.width(dims.listItemSpacing))
            Icon(
                painter = painterResource(R.drawable.ic_chevron_right),
                contentDescription = null, // decorative; the row click provides the semantics
                modifier = Modifier.size(24.dp),
                tint = vc.buttonIcon,
            )
        }
    }
}

/** A row with a trailing [VictronSwitch]; the switch toggles the value. */
@Composable
fun VictronSwitchRow(
    title: String,
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit,
    modifier: Modifier = Modifier,
    subtitle: String? = null,
    enabled: Boolean = true,
) {
    // The row gets no onClick, so only the switch area toggles the value; tapping the title does
    // nothing and no chevron is drawn.
    VictronListRow(
        title = title,
        subtitle = subtitle,
        enabled = enabled,
        modifier = modifier,
        trailing = {
            VictronSwitch(
                checked = checked,
                onCheckedChange = if (enabled) onCheckedChange else null,
                enabled = enabled,
            )
        },
    )
}

/**
 * Contained button: a solid fill with contrasting text, no border. Fill is `button` at rest and
 * `button-down` while pressed; destructive buttons use `critical`; disabled uses
 * `background-disabled`.
 */
@Composable
fun VictronButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    destructive: Boolean = false,
) {
    val vc = victronColors
    val dims = victronDimens
    val source = remember { MutableInteractionSource() }
    val pressed by source.collectIsPressedAsState()
    // Order matters: disabled wins over destructive, and destructive wins over the normal pressed
    // color.
    val fill = when {
        !enabled -> vc.backgroundDisabled
        // Destructive buttons have no separate pressed color; the critical fill is dimmed to 70%
        // alpha instead.
        destructive && pressed -> vc.critical.copy(alpha = 0.7f)
        destructive -> vc.critical
        pressed -> vc.buttonDown
        else -> vc.button
    }
    // Enabled text uses the same color for normal and destructive fills.
    val textColor = if (enabled) vc.buttonDownText else vc.fontDisabled
    Box(
        modifier = modifier
            .defaultMinSize(minHeight = dims.buttonHeight)
            .background(fill, RoundedCornerShape(dims.buttonRadius))
            .clickable(
                interactionSource = source,
                indication = null, // the fill swap above is the press feedback
                enabled = enabled,
                onClick = onClick,
            )
            .padding(horizontal = 16.dp, vertical = 8.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = text,
            style = MaterialTheme.typography.labelLarge,
            color = textColor,
            textAlign = TextAlign.Center,
        )
    }
}

/**
 * Secondary button: transparent fill with a border. Border **and** text flip from `button` at
 * rest to `button-down` while pressed; disabled uses `font-disabled`.
 */
@Composable
fun VictronSecondaryButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
) {
    val vc = victronColors
    val dims = victronDimens
    val source = remember { MutableInteractionSource() }
    val pressed by source.collectIsPressedAsState()
    // This one color drives both the border and the label text below.
    val borderColor = when {
        !enabled -> vc.fontDisabled
        pressed -> vc.buttonDown
        else -> vc.button
    }
    Box(
        modifier = modifier
            .defaultMinSize(minHeight = dims.buttonHeight)
            .border(dims.buttonBorderWidth, borderColor, RoundedCornerShape(dims.buttonRadius))
            .clickable(
                interactionSource = source,
                indication = null, // border+text color swap above is the press feedback
                enabled = enabled,
                onClick = onClick,
            )
            .padding(horizontal = 16.dp, vertical = 8.dp),
        contentAlignment = Alignment.Center,
    ) {
        // Text shares the border color so both change together on press and disable.
        Text(
            text = text,
            style = MaterialTheme.typography.labelLarge,
            color = borderColor,
            textAlign = TextAlign.Center,
        )
    }
}

/**
 * Category header: a plain uppercase muted label with 8dp start, 16dp top and 6dp bottom padding.
 */
@Composable
fun VictronSectionHeader(
    text: String,
    modifier: Modifier = Modifier,
) {
    val vc = victronColors
    Text(
        modifier = modifier
            .padding(start = 8.dp, top = 16.dp, bottom = 6.dp),
        text = text.uppercase(Locale.ROOT),
        style = MaterialTheme.typography.bodySmall,
        color = vc.fontSecondary,
    )
}

/**
 * A read-only key/value row: the label on the left and the value right-aligned in font-secondary.
 */
@Composable
fun VictronInfoRow(
    label: String,
    value: String,
    modifier: Modifier = Modifier,
) {
    VictronListRow(
        title = label,
        modifier = modifier,
        value = value,
    )
}

/**
 * Confirm/cancel dialog: title in font-primary, body in font-secondary, a dismiss text action and
 * a primary confirm action. Callers pass [dismissible] = false to lock outside-tap and the back
 * key off, leaving the action buttons as the only exit.
 */
@Composable
fun VictronAlertDialog(
    title: String,
    message: String,
    confirmText: String,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
    dismissText: String = "CANCEL",
    destructiveConfirmColor: Boolean = false,
    dismissible: Boolean = true,
) {
    val vc = victronColors
    AlertDialog(
        onDismissRequest = { if (dismissible) onDismiss() },
        confirmButton = { VictronButton(text = confirmText, onClick = onConfirm, destructive = destructiveConfirmColor) },
        dismissButton = {
            TextButton(onClick = onDismiss) {
                Text(dismissText, style = MaterialTheme.typography.labelLarge, color = vc.fontDisabled)
            }
        },
        title = {
            Text(
                title,
                style = MaterialTheme.typography.headlineSmall,
                color = vc.fontPrimary,
            )
        },
        text = {
            Text(
                message,
                style = MaterialTheme.typography.bodyLarge,
                color = vc.fontSecondary,
            )
        },
        properties = DialogProperties(
            dismissOnBackPress = dismissible,
            dismissOnClickOutside = dismissible,
        ),
        // Themed popup surface instead of Material's default.
        shape = RoundedCornerShape(victronDimens.listItemRadius),
        containerColor = vc.backgroundPrimary,
        titleContentColor = vc.fontPrimary,
        textContentColor = vc.fontSecondary,
    )
}

/**
 * Outlined text field in the Victron colors. Transformation + keyboard options are pass-through
 * so password / numeric fields use the same primitive.
 */
@Composable
fun VictronTextField(
    value: String,
    onValueChange: (String) -> Unit,
    label: String? = null,
    modifier: Modifier = Modifier,
    placeholder: String? = null,
    singleLine: Boolean = true,
    visualTransformation: VisualTransformation = VisualTransformation.None,
    keyboardOptions: KeyboardOptions = KeyboardOptions.Default,
    keyboardActions: KeyboardActions = KeyboardActions.Default,
) {
    val vc = victronColors
    // Read once so the field text uses bodyLarge while the label uses bodyMedium.
    val bodyStyle = MaterialTheme.typography.bodyLarge
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        label = label?.let { { Text(it, style = MaterialTheme.typography.bodyMedium) } },
        placeholder = placeholder?.let { { Text(it, style = bodyStyle) } },
        modifier = modifier,
        singleLine = singleLine,
        visualTransformation = visualTransformation,
        keyboardOptions = keyboardOptions,
        keyboardActions = keyboardActions,
        shape = RoundedCornerShape(victronDimens.buttonRadius),
        textStyle = bodyStyle,
        colors = OutlinedTextFieldDefaults.colors(
            focusedTextColor = vc.fontPrimary,
            unfocusedTextColor = vc.fontPrimary,
            focusedContainerColor = vc.backgroundPrimary,
            unfocusedContainerColor = vc.backgroundPrimary,
            // Button color marks the focused border; the separator color is the resting border.
            focusedBorderColor = vc.button,
            unfocusedBorderColor = vc.listItemSeparator,
            focusedLabelColor = vc.button,
            unfocusedLabelColor = vc.fontSecondary,
            cursorColor = vc.button,
        ),
    )
}

// Vertical spacers for stacking rows and groups of rows.

@Composable
fun VictronRowSpacer() {
    // Uses the same spacing as the gap between a row's text and its trailing content.
    Spacer(Modifier.height(victronDimens.listItemSpacing))
}

@Composable
fun VictronGroupSpacer() {
    // Fixed 16dp, not taken from the theme dimensions, so changing the theme does not move group
    // gaps.
    Spacer(Modifier.height(16.dp))
}

/** A full-width horizontal row of buttons separated by the theme's button spacing. */
@Composable
fun VictronButtonRow(
    content: @Composable RowScope.() -> Unit,
) {
    val dims = victronDimens
    // Top alignment keeps buttons of different heights level at their top edges.
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(dims.buttonSpacing),
        verticalAlignment = Alignment.Top,
        content = content,
    )
}
