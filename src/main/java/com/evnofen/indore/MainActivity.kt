package com.evnofen.indore

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import com.evnofen.indore.ui.theme.IndoreTheme

/**
 * The app's one activity, the class Android starts.
 */
class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            IndoreTheme { }
        }
    }
}
