/*
 * Supplies the shell screens' shared pieces: a pill-shaped button, a title wrapper over BigTitle
 * and a browser launcher. The button's colour and label parameters are chained defaults, each
 * falling back to the one before it. Callers can pass whichever name they use, and the last link
 * in the chain decides what Button draws.
 */
package com.evnofen.indore.ui.shell

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.evnofen.indore.ui.components.BigTitle
import com.evnofen.indore.ui.components.IndoreDimens
import com.evnofen.indore.ui.theme.IndoreType
import com.evnofen.indore.ui.theme.indorePrimary

/**
 * The shell's pill button. Callers name the same things differently, so the aliases default to
 * one another: [label] is [text]; the fill is [containerColor], [color], [tint] or [background]
 * (the last one given wins); the label colour is [contentColor] or [foreground]. While [loading],
 * a spinner stands in for the label. [content] follows the label.
 */
@Composable
fun ShellPillButton(
    text: String = "",
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    loading: Boolean = false,
    containerColor: Color = indorePrimary,
    contentColor: Color = Color.White,
    label: String = text,
    color: Color = containerColor,
    tint: Color = color,
    background: Color = tint,
    foreground: Color = contentColor,
    content: @Composable RowScope.() -> Unit = {},
) {
    // Only background and foreground reach the Button. A caller passing containerColor alone gets
    // it through color and tint. Passing containerColor = Red and tint = Blue draws blue, because
    // background defaults to tint.
    Button(
        onClick = onClick,
        modifier = modifier.height(52.dp),
        shape = RoundedCornerShape(IndoreDimens.pillCorner),
        colors = ButtonDefaults.buttonColors(containerColor = background, contentColor = foreground),
        contentPadding = PaddingValues(horizontal = 28.dp, vertical = 0.dp),
    ) {
        // The spinner is drawn 20 dp wide in the label colour, inside the 52 dp height. The button
        // is not disabled, so it still takes taps while loading.
        if (loading) {
            CircularProgressIndicator(modifier = Modifier.size(20.dp), color = foreground, strokeWidth = 2.dp)
        } else {
            Text(label, style = IndoreType.body)
        }
        // content is drawn after the label or spinner in both states, so extra icons or text stay
        // visible while loading.
        content()
    }
}

/** The big title on the shell's dark screens. */
@Composable
fun ShellBigTitle(title: String, color: Color = Color.White) {
    BigTitle(text = title, color = color)
}

/**
 * Opens [url] in the browser with a plain ACTION_VIEW intent. A value of extension-function type,
 * so it is called both as `launchCustomTab(context, url)` and `context.launchCustomTab(url)`.
 */
val launchCustomTab: Context.(url: String) -> Unit = { url ->
    startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
}
