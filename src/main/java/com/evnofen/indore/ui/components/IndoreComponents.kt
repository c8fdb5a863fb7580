/*
 * Shared Compose building blocks for the app's screens: a card surface, metric tiles, an
 * elapsed-time readout, pill and square buttons, an empty-state block and a heart-rate card.
 * IndoreCard is the base surface that MetricCard and QuietToastCard put their columns inside.
 * SecondaryPillButton and DestructivePillButton are PrimaryPillButton called with other fill and
 * label colors. Sizes, text styles and colors come from IndoreDimens, IndoreType and the theme,
 * and plumSecondary is the shared dim label tint. SquareControlButton turns its tap handling on or
 * off through the clickableIf modifier defined at the end.
 */
package com.evnofen.indore.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.evnofen.indore.ui.theme.IndoreType
import com.evnofen.indore.ui.theme.indoreDestructive
import com.evnofen.indore.ui.theme.indoreDisabled
import com.evnofen.indore.ui.theme.indorePlum
import com.evnofen.indore.ui.theme.indorePrimary

/** Secondary label tint: plum at 66% alpha. */
val plumSecondary: Color = indorePlum.copy(alpha = 0.66f)

/** Base card: white, rounded, with content padding. */
@Composable
fun IndoreCard(
    modifier: Modifier = Modifier,
    contentPadding: PaddingValues = PaddingValues(IndoreDimens.cardPadding),
    content: @Composable () -> Unit,
) {
    // The modifier order matters. Clipping before the background makes the white fill follow the
    // rounded corners. Padding after the background places the inset inside the white area, not
    // around it.
    Box(
        modifier = modifier
            .clip(RoundedCornerShape(IndoreDimens.cardCorner))
            .background(Color.White)
            .padding(contentPadding)
    ) { content() }
}

/** Metric tile: uppercase label, then a big value + unit. */
@Composable
fun MetricCard(
    label: String,
    value: String,
    unit: String? = null,
    modifier: Modifier = Modifier,
    valueColor: Color = indorePlum,
    emphasize: Boolean = false,
) {
    IndoreCard(modifier = modifier) {
        Column {
            Text(
                label.uppercase(), color = plumSecondary,
                style = IndoreType.dataLabel,
            )
            Spacer(Modifier.height(6.dp))
            Row(verticalAlignment = Alignment.Bottom) {
                // emphasize only switches the value to the heroData style; the label and unit stay
                // in dataLabel.
                Text(value, color = valueColor, style = if (emphasize) IndoreType.heroData else IndoreType.dataValue)
                // A null unit drops both the unit text and its 4dp spacer, so the value ends the
                // row with no gap.
                if (unit != null) {
                    Spacer(Modifier.size(4.dp))
                    // The row is bottom-aligned, so the 4dp bottom padding raises the smaller unit
                    // text above the row's bottom edge.
                    Text(
                        unit.uppercase(), color = plumSecondary,
                        style = IndoreType.dataLabel,
                        modifier = Modifier.padding(bottom = 4.dp),
                    )
                }
            }
        }
    }
}

/** In-workout column: uppercase label above the data. */
@Composable
fun MetricColumn(
    label: String,
    value: String,
    unit: String,
    modifier: Modifier = Modifier,
    color: Color = Color.White,
) {
    // Unlike MetricCard, this needs a unit. The label and unit are always white at 70% alpha,
    // whatever color is passed; color tints only the value.
    Column(modifier = modifier, horizontalAlignment = Alignment.CenterHorizontally) {
        Text(label.uppercase(), color = Color.White.copy(alpha = .7f), style = IndoreType.dataLabel)
        Spacer(Modifier.height(4.dp))
        Row(verticalAlignment = Alignment.Bottom) {
            Text(value, color = color, style = IndoreType.dataValue)
            Spacer(Modifier.size(3.dp))
            Text(unit.uppercase(), color = Color.White.copy(alpha = .7f), style = IndoreType.dataLabel, modifier = Modifier.padding(bottom = 3.dp))
        }
    }
}

/**
 * The workout elapsed-time readout: large numbers with small, de-emphasized
 * H/M/S units. Leading segments and units drop off when zero; segments that
 * follow another are zero-padded to two digits. Works on plum (white) or white
 * (plum) via [color].
 */
@Composable
fun TimeBreakdown(
    elapsedSeconds: Int,
    modifier: Modifier = Modifier,
    color: Color = indorePlum,
    emphasize: Boolean = false,
) {
    // Negative input is clamped to zero, so no segment can show a negative number. For example, -5
    // renders as "0S".
    val total = elapsedSeconds.coerceAtLeast(0)
    // Worked example: 3725 seconds gives hours 3725/3600 = 1, minutes (3725 % 3600 = 125)/60 = 2
    // and seconds 5. This renders as 1H 02M 05S.
    val hours = total / 3600
    val minutes = (total % 3600) / 60
    val seconds = total % 60
    val numberStyle = if (emphasize) IndoreType.heroData else IndoreType.dataValue
    val unitStyle = IndoreType.dataLabel

    // This local composable reads color, numberStyle and unitStyle from the enclosing function.
    // Each call emits two Texts, a number and its unit, straight into the Row below.
    @Composable
    fun seg(value: Int, unit: String, padToTwo: Boolean) {
        Text(
            if (padToTwo) value.toString().padStart(2, '0') else value.toString(),
            color = color, style = numberStyle,
        )
        // The unit is drawn at 66% of the caller's color alpha. Its 5dp end padding is the gap
        // before the next segment, and its 4dp bottom padding lifts it in the bottom-aligned row.
        Text(unit, color = color.copy(alpha = .66f), style = unitStyle,
            modifier = Modifier.padding(start = 1.dp, end = 5.dp, bottom = 4.dp))
    }

    Row(modifier = modifier, verticalAlignment = Alignment.Bottom) {
        // Hours are never padded because nothing comes before them. Traced: 125 seconds gives 0
        // hours, so this is skipped and the output is "2M 05S". 59 seconds gives only "59S", and 0
        // gives "0S".
        if (hours > 0) seg(hours, "H", false)
        // minutes shown when hours present or when there are minutes (padded
        // when hours precede them)
        if (hours > 0 || minutes > 0) seg(minutes, "M", hours > 0)
        // seconds always (pad when another unit precedes it)
        seg(seconds, "S", hours > 0 || minutes > 0)
    }
}

/** Primary action pill button (solid brand fill, white label). */
@Composable
fun PrimaryPillButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    containerColor: Color = indorePrimary,
    contentColor: Color = Color.White,
) {
    // The height is fixed at 52dp and the vertical content padding is zero, so the label is
    // centered within that height. When disabled, the passed colors are ignored in favor of
    // indoreDisabled and a 33% white label. As a result, the secondary and destructive variants
    // look the same as the primary one when disabled.
    Button(
        onClick = onClick,
        modifier = modifier.height(52.dp),
        enabled = enabled,
        shape = RoundedCornerShape(IndoreDimens.pillCorner),
        colors = ButtonDefaults.buttonColors(
            containerColor = containerColor,
            contentColor = contentColor,
            disabledContainerColor = indoreDisabled,
            disabledContentColor = Color.White.copy(alpha = .33f),
        ),
        contentPadding = PaddingValues(horizontal = 28.dp, vertical = 0.dp),
    ) { Text(text, style = IndoreType.body) }
}

/** Secondary (ghost) pill — white surface, plum label. */
@Composable
fun SecondaryPillButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
) = PrimaryPillButton(text, onClick, modifier, enabled, containerColor = Color.White, contentColor = indorePlum)

/** Destructive pill. */
@Composable
fun DestructivePillButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
) = PrimaryPillButton(text, onClick, modifier, enabled, containerColor = indoreDestructive, contentColor = Color.White)

/**
 * The 64dp square in-workout control: a solid-color, low-radius square button
 * holding [glyph]. Dimmed and not clickable when disabled.
 */
@Composable
fun SquareControlButton(
    onClick: () -> Unit,
    color: Color,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    glyph: @Composable () -> Unit,
) {
    // The click handler is added after the clip, so its press indication is drawn inside the
    // rounded square. When disabled, only the background is dimmed to 40% alpha; the glyph is
    // drawn unchanged.
    Box(
        contentAlignment = Alignment.Center,
        modifier = modifier
            .size(64.dp)
            .clip(RoundedCornerShape(4.dp))
            .background(if (enabled) color else color.copy(alpha = 0.4f))
            .clickableIf(enabled, onClick),
    ) { glyph() }
}

/** Compact empty-state block: a centered title and subtitle, both secondary. */
@Composable
fun EmptyState(title: String, subtitle: String, modifier: Modifier = Modifier) {
    // fillMaxWidth is added on top of the caller's modifier. Arrangement.Center has a visible
    // effect only when the caller gives the column more height than its two texts need.
    Column(
        modifier = modifier.fillMaxWidth(),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center,
    ) {
        Text(title, color = plumSecondary, style = IndoreType.body, textAlign = TextAlign.Center)
        Spacer(Modifier.height(4.dp))
        // The subtitle copies the body style with a 14sp size, so every other attribute of body
        // carries over.
        Text(subtitle, color = plumSecondary, style = IndoreType.body.copy(fontSize = 14.sp), textAlign = TextAlign.Center)
    }
}

/**
 * Quiet card for a heart-rate reading: a secondary "HEART RATE" label over the
 * message in plum.
 */
@Composable
fun QuietToastCard(message: String, modifier: Modifier = Modifier) {
    // This overrides the card's default IndoreDimens.cardPadding with a tighter 16dp by 10dp
    // inset. The "HEART RATE" label is fixed, so message is the only content that changes.
    IndoreCard(
        modifier = modifier,
        contentPadding = PaddingValues(horizontal = 16.dp, vertical = 10.dp),
    ) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            Text("HEART RATE", color = plumSecondary, style = IndoreType.dataLabel)
            Spacer(Modifier.height(2.dp))
            Text(message, color = indorePlum, style = IndoreType.body.copy(fontWeight = FontWeight.Medium))
        }
    }
}

/** Adds a click handler only when [enabled]. */
fun Modifier.clickableIf(enabled: Boolean, onClick: () -> Unit): Modifier =
    if (enabled) this.then(Modifier.clickable(onClick = onClick)) else this
