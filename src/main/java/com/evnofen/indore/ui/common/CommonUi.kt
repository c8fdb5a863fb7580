/*
 * Shared Compose building blocks for light, plum-tinted screens: a scrolling scaffold with a large
 * title, white rounded cards, uppercase labels over values, empty states, dividers, fixed gaps and
 * selectable cards and pills. Every composable reads the same top-level colours and card shape, so
 * a change to one value restyles all of them together. The scaffold takes column content, and
 * cards, headers, metric rows and gaps can be placed inside it.
 */
package com.evnofen.indore.ui.common

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.evnofen.indore.ui.components.IndoreDimens
import com.evnofen.indore.ui.theme.IndoreType
import com.evnofen.indore.ui.theme.indorePlum
import com.evnofen.indore.ui.theme.indorePrimary

val screenLight = Color(0xFFF5F6F8)
val CardLight = Color.White
val plumPrimary = indorePlum
/**
 * Plum at 66% opacity, so its shade depends on the background beneath it.
 */
val plumSecondary = indorePlum.copy(alpha = 0.66f)
val hintGrey = Color(0xFF7A7F87)
/**
 * ARGB with a small alpha byte, so the line reads as a faint hairline; only CardDivider uses it.
 */
private val HairlineLight = Color(0x14254471)
val cardRadius = RoundedCornerShape(IndoreDimens.cardCorner)

@Composable
fun LightScreenScaffold(
    title: String,
    modifier: Modifier = Modifier,
    content: @Composable ColumnScope.() -> Unit,
) {
    // Background comes before verticalScroll so the grey fills the whole viewport. Padding comes
    // after it, so the 20dp side inset applies to the scrolled content. Scrolled content gets
    // unbounded height, so children cannot fill or weight the height.
    Column(
        modifier = modifier
            .fillMaxSize()
            .background(screenLight)
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 20.dp),
    ) {
        // Top and bottom spacers sit inside the scroll and scroll away with the content.
        Spacer(Modifier.height(64.dp))
        BleedTitle(title)
        Spacer(Modifier.height(20.dp))
        content()
        Spacer(Modifier.height(48.dp))
    }
}

@Composable
fun BleedTitle(
    title: String,
    color: Color = plumPrimary,
) {
    // With one line, no soft wrap and Visible overflow, a title wider than the screen is neither
    // wrapped nor ellipsized. It draws past its bounds instead.
    Text(
        text = title,
        color = color,
        style = IndoreType.display,
        maxLines = 1,
        softWrap = false,
        overflow = TextOverflow.Visible,
    )
}

@Composable
fun WhiteCard(
    modifier: Modifier = Modifier,
    padding: PaddingValues = PaddingValues(horizontal = 16.dp, vertical = 14.dp),
    content: @Composable ColumnScope.() -> Unit,
) {
    // Clip comes before background so the white fill takes the rounded corners. Padding comes
    // last, so content is inset inside the card rather than outside it.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .clip(cardRadius)
            .background(CardLight)
            .padding(padding),
        content = content,
    )
}

@Composable
fun SectionHeader(
    text: String,
    modifier: Modifier = Modifier,
) {
    Text(
        text = text.uppercase(),
        color = plumSecondary,
        style = IndoreType.dataLabel,
        modifier = modifier.padding(start = 4.dp, top = 8.dp, bottom = 6.dp),
    )
}

@Composable
fun DataLabel(
    text: String,
    color: Color = plumSecondary,
    modifier: Modifier = Modifier,
) {
    Text(text.uppercase(), color = color, style = IndoreType.dataLabel, modifier = modifier)
}

@Composable
fun DataValue(
    text: String,
    color: Color = plumPrimary,
    modifier: Modifier = Modifier,
) {
    Text(text, color = color, style = IndoreType.dataValue, modifier = modifier)
}

@Composable
fun MetricColumn(
    label: String,
    value: String,
    modifier: Modifier = Modifier,
    color: String? = null,
    valueColor: Color = plumPrimary,
) {
    // The label sits above the value, with a 4dp gap between them.
    Column(modifier, horizontalAlignment = Alignment.Start) {
        DataLabel(label)
        Spacer(Modifier.height(4.dp))
        Row(verticalAlignment = Alignment.Bottom) {
            DataValue(value, valueColor)
            // A null color shows only the value. A non-null one adds an uppercase suffix with a
            // leading space, so value "72" with color "bpm" reads "72 BPM". Bottom alignment keeps
            // the smaller suffix on the value's baseline area.
            color?.let {
                Spacer(Modifier.height(0.dp))
                Text(" $it".uppercase(), color = plumSecondary, style = IndoreType.dataLabel)
            }
        }
    }
}

@Composable
fun TwoLineEmptyState(
    line1: String,
    line2: String,
    modifier: Modifier = Modifier,
) {
    Column(
        modifier = modifier
            .fillMaxWidth()
            .padding(vertical = 48.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(line1, color = hintGrey, style = IndoreType.body, textAlign = TextAlign.Center)
        Spacer(Modifier.height(4.dp))
        // The second line uses the body style at 14sp, so it is smaller than the first.
        Text(line2, color = hintGrey, style = IndoreType.body.copy(fontSize = 14.sp), textAlign = TextAlign.Center)
    }
}

@Composable
fun CardDivider(modifier: Modifier = Modifier) {
    Box(modifier = modifier.fillMaxWidth().height(1.dp).background(HairlineLight))
}

@Composable
fun CardGap() {
    Spacer(Modifier.height(IndoreDimens.cardSpacing))
}

@Composable
fun SectionGap() {
    Spacer(Modifier.height(18.dp))
}

@Composable
fun MetricRow(
    modifier: Modifier = Modifier,
    content: @Composable RowScope.() -> Unit,
) {
    // SpaceBetween pins the first and last children to the edges and spreads any middle ones
    // evenly.
    Row(modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
        content()
    }
}

@Composable
fun ActionCard(
    title: String,
    subtitle: String,
    selected: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Selection inverts the card: primary fill with white text instead of a white fill with plum
    // text.
    val bg = if (selected) indorePrimary else CardLight
    val titleColor = if (selected) Color.White else plumPrimary
    val subtitleColor = if (selected) Color.White.copy(alpha = 0.8f) else plumSecondary
    // Clickable sits after clip, so the ripple stays inside the rounded shape. It sits before
    // padding, so the padded area is tappable too.
    Column(
        modifier = modifier
            .clip(cardRadius)
            .background(bg)
            .clickable(onClick = onClick)
            .padding(16.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Text(title, color = titleColor, style = IndoreType.heading.copy(fontSize = 17.sp))
        Spacer(Modifier.height(6.dp))
        Text(subtitle, color = subtitleColor, style = IndoreType.body.copy(fontSize = 13.sp))
    }
}

@Composable
fun SelectablePill(
    text: String,
    selected: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val bg = if (selected) plumPrimary else CardLight
    val color = if (selected) Color.White else plumSecondary
    // The pill uses the same clip, background, clickable and padding order as ActionCard, but with
    // the pill corner radius and a plum fill when selected.
    Box(
        modifier = modifier
            .clip(RoundedCornerShape(IndoreDimens.pillCorner))
            .background(bg)
            .clickable(onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 9.dp),
        contentAlignment = Alignment.TopStart,
    ) {
        Text(text, color = color, style = IndoreType.body.copy(fontSize = 14.sp))
    }
}
