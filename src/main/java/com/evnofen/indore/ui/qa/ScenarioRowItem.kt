/*
 * Renders one scenario row in a lazy list: the name at items[index] in white body text on the
 * left, and a "Run" pill button pushed to the right across the full width. Clicking Run passes
 * that name to onRunScenario.
 */
package com.evnofen.indore.ui.qa

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.evnofen.indore.ui.components.PrimaryPillButton
import com.evnofen.indore.ui.theme.IndoreType

class ScenarioRowItem(
    private val items: List<String>,
    private val onRunScenario: (String) -> Unit
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // index must lie within items; an index outside it throws IndexOutOfBoundsException before
        // anything is drawn.
        val name = items[index]
        Row(
            Modifier
                .fillMaxWidth()
                .padding(vertical = 2.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                name,
                style = IndoreType.body,
                color = Color.White
            )
            // The click lambda captures the name read for this index, so each row's button runs
            // its own scenario.
            PrimaryPillButton("Run", onClick = {
                onRunScenario(name)
            })
        }
    }
}
