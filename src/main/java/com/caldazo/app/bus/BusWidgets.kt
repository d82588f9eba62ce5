package com.caldazo.app.bus

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.caldazo.app.Pal
import com.caldazo.app.Space
import com.caldazo.app.TextToken

/**
 * The shared crew bus model: the one provided through LocalCrewBus, or else the application's own.
 */
@Composable
fun rememberCrewBus(): com.caldazo.app.bus.CrewBusModel =
    com.caldazo.app.LocalCrewBus.current
        ?: (androidx.compose.ui.platform.LocalContext.current.applicationContext
            as com.caldazo.app.CaldaZoApp).crewBus

/**
 * The screens' one button: a pill with a hairline border, at least 36dp tall, whose label names
 * the action.
 */
@Composable
internal fun BusButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    /** Primary action: blue fill and a white label. */
    filled: Boolean = false,
    /** Destructive action: red label on the neutral pill. */
    danger: Boolean = false,
    /** false: dimmed, faint label, and not clickable. */
    enabled: Boolean = true,
    /** A trailing chevron, for buttons that navigate instead of acting. */
    showArrow: Boolean = false,
) {
    // A filled button's border is the same blue as its fill, so no hairline edge shows.
    val container = if (filled) Pal.blueSolid else Pal.segbg
    // Fully rounded pill.
    val shape = androidx.compose.foundation.shape.RoundedCornerShape(50)
    // Filled wins over both other flags: a disabled filled button keeps its white label and is
    // dimmed only by the 0.6 alpha. Danger has no effect on a disabled button.
    val contentColor =
        if (filled) androidx.compose.ui.graphics.Color.White
        else if (!enabled) Pal.faint else if (danger) Pal.red else Pal.ink
    // Modifier order matters here. The alpha dims everything after it. The minimum height is set
    // before the background, so the fill covers it. The clickable sits outside the padding, so the
    // padding is part of the touch area.
    androidx.compose.foundation.layout.Row(
        modifier =
            modifier
                .alpha(if (enabled) 1f else 0.6f)
                .defaultMinSize(minHeight = 36.dp)
                .background(container, shape)
                .border(
                    1.dp,
                    if (filled) Pal.blueSolid else Pal.hairline,
                    shape,
                )
                .clickable(enabled = enabled, role = androidx.compose.ui.semantics.Role.Button, onClick = onClick)
                .padding(horizontal = 14.dp, vertical = 8.dp),
        horizontalArrangement =
            androidx.compose.foundation.layout.Arrangement.spacedBy(
                Space.xs,
                androidx.compose.ui.Alignment.CenterHorizontally,
            ),
        verticalAlignment = androidx.compose.ui.Alignment.CenterVertically,
    ) {
        // Labels stay on one line; text that doesn't fit is clipped, not wrapped.
        Text(
            text = text,
            style = TextToken.sans(size = 13f, weight = FontWeight.SemiBold).style,
            color = contentColor,
            textAlign = TextAlign.Center,
            maxLines = 1,
        )
        if (showArrow) {
            Icon(
                androidx.compose.material.icons.Icons.AutoMirrored.Filled.KeyboardArrowRight,
                contentDescription = null,
                modifier = Modifier.size(14.dp),
                // The label's own color, so it reads as part of the button.
                tint = contentColor,
            )
        }
    }
}

/**
 * One labeled value the user edits: a muted label at the start and a mono, end-aligned text
 * field filling the rest of the row.
 */
@Composable
internal fun BusFieldRow(
    label: String,
    value: String,
    onChange: (String) -> Unit,
    placeholder: String,
    modifier: Modifier = Modifier,
    /** Masks the value with dots and asks for a password keyboard. */
    secret: Boolean = false,
) {
    androidx.compose.foundation.layout.Row(
        modifier =
            modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 11.dp),
        verticalAlignment = androidx.compose.ui.Alignment.CenterVertically,
        horizontalArrangement = androidx.compose.foundation.layout.Arrangement.spacedBy(Space.m),
    ) {
        // The label has no weight, so it is measured at its natural width first, and the field
        // gets whatever width is left.
        Text(
            text = label,
            style = TextToken.sans(size = 13f).style,
            color = Pal.muted,
        )
        // The placeholder and the field overlap in this box, both aligned to the end.
        androidx.compose.foundation.layout.Box(
            modifier = Modifier.weight(1f),
            contentAlignment = androidx.compose.ui.Alignment.CenterEnd,
        ) {
            // A hint shown only while the value is empty, not pre-filled text.
            if (value.isEmpty()) {
                // Same mono style and size as the field's text, so the hint sits where typed text
                // will appear.
                Text(
                    text = placeholder,
                    style = TextToken.mono(size = 13f).style,
                    color = Pal.faint,
                    textAlign = TextAlign.End,
                    maxLines = 1,
                )
            }
            // The field comes after the placeholder, so it is drawn on top and takes the taps.
            // Filling the box's width means a tap anywhere right of the label focuses it.
            BasicTextField(
                value = value,
                onValueChange = onChange,
                singleLine = true,
                textStyle =
                    TextToken.mono(size = 13f).style.copy(
                        color = Pal.ink,
                        textAlign = TextAlign.End,
                    ),
                cursorBrush = SolidColor(Pal.ink),
                keyboardOptions =
                    KeyboardOptions(
                        keyboardType = if (secret) KeyboardType.Password else KeyboardType.Ascii,
                        autoCorrectEnabled = false,
                    ),
                visualTransformation =
                    if (secret) PasswordVisualTransformation() else VisualTransformation.None,
                // The field is announced by its label.
                modifier =
                    Modifier.fillMaxWidth().semantics { contentDescription = label },
            )
        }
    }
}
