/*
 * Lays out a horizontal row of selectable pills spaced 8 dp apart and marks the one whose position
 * equals the selected index. The caller owns the selection and updates it from the tap callback.
 */
package com.evnofen.indore.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.evnofen.indore.ui.common.SelectablePill

/** A row of single-choice pills, one per item; [onSelect] gets the tapped item's index. */
@Composable
fun ModePillRow(
    items: List<String>,
    selectedIndex: Int,
    onSelect: (Int) -> Unit,
    modifier: Modifier = Modifier,
) {
    Row(modifier = modifier, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // An out-of-range selectedIndex, such as -1, leaves every pill unselected.
        items.forEachIndexed { index, item ->
            SelectablePill(text = item, selected = index == selectedIndex, onClick = { onSelect(index) })
        }
    }
}
