/*
 * The brand colours every screen draws with, and BabyCareMedicalTheme, the MaterialTheme that
 * MainActivity wraps the whole Compose tree in. Emerald is the clinic's main colour, also painted
 * behind the system bars; red marks security errors.
 */
package com.example.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

val brandEmerald = Color(0xFF0F9D58)
val brandEmeraldLight = Color(0xFFDDF3E6)
val brandBlue = Color(0xFF1A73E8)
val brandRed = Color(0xFFD93025)
val textPrimary = Color(0xFF1B2420)
val textSecondary = Color(0xFF5B6761)

@Composable
fun BabyCareMedicalTheme(content: @Composable () -> Unit) {
    MaterialTheme(
        colorScheme = lightColorScheme(
            primary = brandEmerald,
            primaryContainer = brandEmeraldLight,
            secondary = brandBlue,
            error = brandRed,
            onBackground = textPrimary,
            onSurface = textPrimary,
            onSurfaceVariant = textSecondary,
        ),
        content = content
    )
}
