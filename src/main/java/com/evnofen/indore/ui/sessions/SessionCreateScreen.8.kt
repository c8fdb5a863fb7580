package com.evnofen.indore.ui.sessions

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.evnofen.indore.ui.common.HintGrey
import com.evnofen.indore.ui.common.PlumPrimary
import com.evnofen.indore.ui.common.PlumSecondary
import com.evnofen.indore.ui.theme.IndorePrimary
import com.evnofen.indore.ui.theme.IndoreType

@Composable
private fun LoadingScreen(message: String) {
    Column(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        CircularProgressIndicator(color = IndorePrimary, strokeWidth = 2.dp)
        Spacer(Modifier.height(16.dp))
        Text(message, color = PlumSecondary, style = IndoreType.body)
    }
}

@Composable
private fun NavBar(
    title: String,
    leftText: String,
    onLeftClick: () -> Unit,
    rightText: String?,
    rightEnabled: Boolean,
    onRightClick: () -> Unit,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 8.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Zero padding makes the button only as wide as its label.
        TextButton(onClick = onLeftClick, contentPadding = PaddingValues(0.dp)) {
            Text(leftText, color = PlumSecondary)
        }
        // The two equal weights split the free space evenly, so the title sits at the true centre
        // only when the left button and the right-hand element are the same width.
        Spacer(Modifier.weight(1f))
        Text(title, color = PlumPrimary, style = IndoreType.heading)
        Spacer(Modifier.weight(1f))
        // A null rightText drops the action entirely, and onRightClick and rightEnabled are then
        // ignored.
        if (rightText != null) {
            TextButton(
                onClick = onRightClick,
                enabled = rightEnabled,
                contentPadding = PaddingValues(0.dp),
            ) {
                // An explicit colour on Text overrides the button's own disabled tint, so the grey
                // for the disabled state has to be chosen here.
                Text(rightText, color = if (rightEnabled) IndorePrimary else HintGrey)
            }
        } else {
            // Keeps the title centred when there is no right-hand action
            Spacer(Modifier.width(48.dp))
        }
    }
}
