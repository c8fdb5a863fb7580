package com.evnofen.indore.ui.sessions

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextFieldColors
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.sp
import com.evnofen.indore.ui.common.hintGrey
import com.evnofen.indore.ui.common.plumPrimary
import com.evnofen.indore.ui.theme.IndoreType
import com.evnofen.indore.ui.theme.indorePrimary

// This part of the session creation screen file holds the styled big text field and its colour set.

// Full-width outlined text field; multi-line fields start with three visible lines.
@Composable
private fun BigTextField(
    value: String,
    onValueChange: (String) -> Unit,
    placeholder: String,
    singleLine: Boolean = false,
) {
    // The hint keeps the body style but is pinned to 14sp, so the field's body text size never
    // changes the hint size. Multi-line fields reserve three lines of height even when empty,
    // while single-line fields use one.
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = Modifier.fillMaxWidth(),
        textStyle = IndoreType.body,
        placeholder = {
            Text(
                placeholder,
                color = hintGrey,
                style = IndoreType.body.copy(fontSize = 14.sp),
            )
        },
        singleLine = singleLine,
        minLines = if (singleLine) 1 else 3,
        colors = fieldColors(),
    )
}

/**
 * Text and container colours are identical when focused or not, so focus shows only through the
 * border switching to indorePrimary.
 */
@Composable
private fun fieldColors(): TextFieldColors =
    OutlinedTextFieldDefaults.colors(
        focusedTextColor = plumPrimary,
        unfocusedTextColor = plumPrimary,
        focusedContainerColor = Color.White,
        unfocusedContainerColor = Color.White,
        cursorColor = indorePrimary,
        focusedBorderColor = indorePrimary,
        unfocusedBorderColor = Color(0x22254471),
    )
