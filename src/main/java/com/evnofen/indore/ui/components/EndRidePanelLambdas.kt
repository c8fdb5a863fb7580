/*
 * Keeps one composable lambda as a property of a singleton object, so every use refers to the same
 * lambda instance.
 */
package com.evnofen.indore.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.evnofen.indore.ui.theme.IndoreType
import com.evnofen.indore.ui.theme.indorePlum

// Label content of EndRidePanel's TextButton that ends the ride without saving.
internal object EndRidePanelLambdas {

    /**
     * The RowScope receiver fits a button content slot; it draws one plum Text in body style.
     */
    internal val endWithoutSavingLabel: @Composable RowScope.() -> Unit =
        {
            Text(
                text = "End ride without saving",
                color = indorePlum,
                style = IndoreType.body,
            )
        }

}
