package com.solribex.sped.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/** App theme: Material3 with a light scheme and a dark teal primary. */
@Composable
fun SpedTheme(content: @Composable () -> Unit) {
    // Only primary is overridden; every other colour is the Material3 light default.
    MaterialTheme(
        colorScheme = lightColorScheme(
            primary = Color(0xFF16413C),
        ),
        content = content,
    )
}
