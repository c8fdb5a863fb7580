/*
 * Shows a full-screen white gate for a rider who has no ride credits left. The gate has two
 * stages: first a single "Claim a link" button, then a text field with a Claim button. The caller
 * owns the claim itself. It passes in `claiming` and `error`, gets the typed text through
 * `onClaim`, and gets a dismissal through `onNotNow`. Only the stage flag and the typed text live
 * here, held with `remember`, so they reset if the gate leaves composition.
 */
package com.evnofen.indore.ui.ride

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.evnofen.indore.ui.components.PrimaryPillButton
import com.evnofen.indore.ui.components.plumSecondary
import com.evnofen.indore.ui.theme.indorePlum
import com.evnofen.indore.ui.theme.indorePrimary

/**
 * While `claiming` is true, both the field and the Claim button are disabled, so the text handed
 * to `onClaim` cannot change during a request.
 */
@Composable
fun OutOfCreditsGate(
    claiming: Boolean,
    error: String?,
    onClaim: (String) -> Unit,
    onNotNow: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // This flag only ever goes from false to true, through the first button, so once the field
    // opens it stays open.
    var showInput by remember { mutableStateOf(false) }
    // Nothing here clears the text after a claim, so after a failed attempt the user can edit it
    // and retry.
    var code by remember { mutableStateOf("") }

    Box(
        modifier = modifier
            .fillMaxSize()
            .background(Color.White)
            .padding(28.dp),
        contentAlignment = Alignment.Center,
    ) {
        Column(
            modifier = Modifier.fillMaxWidth(),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(
                "Out of ride credits",
                style = TextStyle(
                    fontSize = 26.sp,
                    fontWeight = FontWeight.Bold,
                    color = indorePlum,
                ),
                textAlign = TextAlign.Center,
            )
            Spacer(Modifier.height(12.dp))
            Text(
                "One credit, one ride. Claim a link someone sent you, or grab a pack.",
                color = plumSecondary,
                textAlign = TextAlign.Center,
                style = TextStyle(fontSize = 16.sp),
            )

            Spacer(Modifier.height(28.dp))

            if (!showInput) {
                PrimaryPillButton(
                    text = "Claim a link",
                    onClick = { showInput = true },
                    modifier = Modifier.fillMaxWidth(),
                )
            } else {
                // `ImeAction.Done` only sets the keyboard key, and no keyboard actions are given,
                // so pressing Done does not submit.
                OutlinedTextField(
                    value = code,
                    onValueChange = { code = it },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !claiming,
                    placeholder = { Text("Paste the link") },
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
                    colors = OutlinedTextFieldDefaults.colors(
                        focusedTextColor = indorePlum,
                        unfocusedTextColor = indorePlum,
                        cursorColor = indorePrimary,
                        focusedBorderColor = indorePrimary,
                        unfocusedBorderColor = plumSecondary,
                    ),
                )
                // The error is drawn only in the input stage, so an error passed in before the
                // user taps "Claim a link" stays hidden.
                if (error != null) {
                    Spacer(Modifier.height(6.dp))
                    Text(
                        error,
                        color = Color(0xFFB83100),
                        textAlign = TextAlign.Center,
                        style = TextStyle(fontSize = 14.sp),
                    )
                }
                Spacer(Modifier.height(12.dp))
                // The button needs non-blank text, so "   " keeps it disabled. The code is passed
                // untrimmed, so " abc " reaches `onClaim` with its spaces.
                PrimaryPillButton(
                    text = if (claiming) "Claiming" else "Claim",
                    onClick = { onClaim(code) },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !claiming && code.isNotBlank(),
                )
            }

            Spacer(Modifier.height(8.dp))
            // "Not now" stays available in both stages, even during a claim.
            TextButton(onClick = onNotNow) { Text("Not now") }
        }
    }
}
