/*
 * Defines light and dark Material colour schemes that set a few colours, and a theme wrapper that
 * picks one of them.
 */
package com.valridex.share.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

private val LightColors = lightColorScheme(
    primary = Color(0xFF1E5AA8),
    onPrimary = Color.White,
    secondary = Color(0xFF4F6D8F)
)

private val DarkColors = darkColorScheme(
    primary = Color(0xFF9CC3FF),
    onPrimary = Color(0xFF002F66),
    secondary = Color(0xFFB6C9E3)
)

/**
 * The app's Material theme. The night mode in force (AppCompat's, set from the settings) reaches
 * the configuration, so the dark scheme follows it.
 */
@Composable
fun ValridexShareTheme(
    darkTheme: Boolean = isSystemInDarkTheme(),
    content: @Composable () -> Unit
) {
    // Only primary, onPrimary and secondary are set, so the other roles keep the chosen scheme's
    // Material defaults; with no darkTheme argument, the system's dark setting decides.
    MaterialTheme(
        colorScheme = if (darkTheme) DarkColors else LightColors,
        content = content
    )
}
