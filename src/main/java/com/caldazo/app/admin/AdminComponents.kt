/*
 * Builds the Compose pieces of the admin sub-screens. SubScreen is the outer shell: a full-screen
 * column inset below the status bar, with a fixed header row of back button, title and caller
 * actions above a scrolling content column. Callers fill that column with AdminCard blocks holding
 * AdminKVRow lines separated by AdminDivider, plus AdminButton and SavedNote. Nothing here holds
 * state: taps go straight to the passed lambdas, and colours, type and spacing come from the app's
 * shared tokens.
 */
package com.caldazo.app.admin

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.caldazo.app.FontScale
import com.caldazo.app.Pal
import com.caldazo.app.Radius
import com.caldazo.app.Space
import com.caldazo.app.TextToken
import com.caldazo.app.cardOutline
import com.caldazo.app.ScreenBackground

// Shared building blocks for the admin sub-screens: card, divider,
// key/value row, button, saved-status note and the sub-screen shell.

@Composable internal fun AdminCard(modifier: Modifier = Modifier,
                                   content: @Composable ColumnScope.() -> Unit) {
    // The caller's modifier comes first, so its settings apply before the full width and the
    // outline. Children stack vertically in the ColumnScope.
    Column(modifier.fillMaxWidth().cardOutline(), content = content)
}

/**
 * The 14.dp start inset matches AdminKVRow's horizontal padding, so the line starts under the row
 * text and leaves the card's left edge open.
 */
@Composable internal fun AdminDivider() = HorizontalDivider(
    modifier = Modifier.padding(start = 14.dp),
    color = Pal.hairline,
)

/**
 * The label keeps its natural width. The value takes all remaining width through weight(1f) and is
 * right-aligned by TextAlign.End, so a long value wraps in that space and does not push the label
 * aside.
 */
@Composable internal fun AdminKVRow(label: String, value: String, mono: Boolean) {
    Row(
        Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 11.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(label, color = Pal.muted, style = FontScale.body.style)
        Text(
            value,
            color = Pal.ink,
            style = (if (mono) FontScale.dataM else TextToken.sans(13f)).style,
            modifier = Modifier.weight(1f),
            textAlign = TextAlign.End,
        )
    }
}

@Composable internal fun AdminButton(
    text: String,
    modifier: Modifier = Modifier,
    color: Color = Pal.ink,
    enabled: Boolean = true,
    onClick: () -> Unit,
) {
    // The clip comes before clickable, so the press ripple stays inside the rounded corners.
    val shape = RoundedCornerShape(Radius.md)
    Box(
        modifier
            .fillMaxWidth()
            .clip(shape)
            .cardOutline(Pal.card2)
            .clickable(enabled = enabled, onClick = onClick)
            .padding(vertical = 13.dp),
        contentAlignment = Alignment.Center,
    ) {
        // When enabled is false, clickable ignores taps and the text turns Pal.faint whatever
        // color was passed.
        Text(
            text,
            color = if (enabled) color else Pal.faint,
            style = FontScale.bodyStrong.style,
            textAlign = TextAlign.Center,
        )
    }
}

/**
 * Only the exact string "Saved" is shown green. Any other text, such as an error message or
 * "saved" in lower case, is shown muted.
 */
@Composable internal fun SavedNote(status: String?) = Text(
    status ?: " ",                                           // fixed height; no layout jump
    color = if (status == "Saved") Pal.green else Pal.muted,
    style = FontScale.caption.style,
    modifier = Modifier.padding(top = Space.xs, start = Space.xs, end = Space.xs),
)

@Composable internal fun SubScreen(title: String, onBack: () -> Unit,
                          actions: @Composable RowScope.() -> Unit = {},
                          content: @Composable ColumnScope.() -> Unit) {
    ScreenBackground {
        // The status-bar inset keeps the header below the system bar, while the background fills
        // behind it.
        Column(Modifier.fillMaxSize().windowInsetsPadding(WindowInsets.statusBars)) {
            Row(
                Modifier.fillMaxWidth().padding(horizontal = Space.xs, vertical = Space.xs),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // A 44.dp box with 22.dp corners is a circle, so the back button's touch area and
                // ripple are round.
                Box(
                    Modifier.size(44.dp).clip(RoundedCornerShape(22.dp)).clickable(onClick = onBack),
                    contentAlignment = Alignment.Center,
                ) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "Back", tint = Pal.ink) }
                // weight(1f) lets the title take the free width and pushes any actions to the
                // right end of the header.
                Text(
                    title,
                    modifier = Modifier.weight(1f).padding(start = Space.xs),
                    style = TextToken.sans(17f, FontWeight.SemiBold).style,
                    color = Pal.ink,
                )
                actions()
            }
            // weight(1f) gives this column all height left below the header, so only the content
            // scrolls and the header stays in place. Without it, verticalScroll would get no
            // bounded height.
            Column(
                Modifier.weight(1f).fillMaxWidth()
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = Space.l),
                verticalArrangement = Arrangement.Top,
            ) { content() }
        }
    }
}
