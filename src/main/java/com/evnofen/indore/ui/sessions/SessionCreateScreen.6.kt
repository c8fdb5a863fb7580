package com.evnofen.indore.ui.sessions

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import com.evnofen.indore.ui.common.cardRadius
import com.evnofen.indore.ui.common.plumSecondary
import com.evnofen.indore.ui.theme.IndoreType
import com.evnofen.indore.ui.theme.indoreDestructive

// A card row that edits one interval (minutes, start and end percentages) with a remove button.
@Composable
private fun IntervalEditorRow(
    interval: EditableInterval,
    onChange: (EditableInterval) -> Unit,
    onRemove: () -> Unit,
) {
    // Clip comes before background so the white fill follows the rounded corners.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(cardRadius)
            .background(Color.White)
            .padding(12.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            SmallField("MIN", interval.minutes, Modifier.width(70.dp)) {
                // The row holds no state: each edit hands the caller a copy with one field
                // changed, and nothing updates unless the caller stores it. Values stay raw
                // strings and are not parsed here.
                onChange(interval.copy(minutes = it))
            }
            Spacer(Modifier.width(8.dp))
            SmallField("START %", interval.startPct, Modifier.width(84.dp)) {
                onChange(interval.copy(startPct = it))
            }
            Spacer(Modifier.width(8.dp))
            SmallField("END %", interval.endPct, Modifier.width(84.dp)) {
                onChange(interval.copy(endPct = it))
            }
            // Weight takes the width the fixed fields leave (70 + 84 + 84 + 16 = 254dp), pushing
            // the remove mark to the trailing edge.
            Spacer(Modifier.weight(1f))
            Text(
                text = "✕",
                color = indoreDestructive,
                fontWeight = FontWeight.Bold,
                modifier = Modifier.clickable { onRemove() }.padding(8.dp),
            )
        }
    }
}

// A caption above a single-line text field.
@Composable
private fun SmallField(
    label: String,
    value: String,
    modifier: Modifier = Modifier,
    onChange: (String) -> Unit,
) {
    Column(modifier) {
        Text(label, style = IndoreType.dataLabel, color = plumSecondary)
        // The field is controlled and only shows what `value` holds after the caller applies the
        // change.
        OutlinedTextField(
            value = value, onValueChange = onChange,
            singleLine = true,
            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Next),
            textStyle = IndoreType.body, colors = fieldColors(),
            modifier = Modifier.fillMaxWidth(),
        )
    }
}
