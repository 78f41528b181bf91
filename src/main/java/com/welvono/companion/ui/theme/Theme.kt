/*
 * Builds the light Material colour scheme from the palette in Color.kt and wraps content in it.
 * Also turns hex colour strings into Compose colours, falling back on a given colour for bad
 * input.
 */
package com.welvono.companion.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * The agency's brand colours, when given, replace the default navy primary and orange accent.
 */
@Composable
fun TravelAppCompanionTheme(
    customPrimaryColor: Color? = null,
    customAccentColor: Color? = null,
    content: @Composable () -> Unit
) {
    // Only primary and secondary vary. White text on both, error, background and surface stay
    // fixed.
    val colorScheme = lightColorScheme(
        primary = customPrimaryColor ?: brandNavy,
        onPrimary = Color.White,
        secondary = customAccentColor ?: brandOrange,
        onSecondary = Color.White,
        error = brandRed,
        background = slate50,
        surface = Color.White,
        onBackground = slate900,
        onSurface = slate900
    )
    MaterialTheme(colorScheme = colorScheme, content = content)
}

/**
 * Parses "#RRGGBB" or "#AARRGGBB" (the "#" is optional); anything else gives [fallback].
 */
fun parseHexColor(hex: String?, fallback: Color): Color {
    // Null gives the fallback. Surrounding spaces are trimmed before the "#" is removed.
    val digits = hex?.trim()?.removePrefix("#") ?: return fallback
    if (digits.length != 6 && digits.length != 8) return fallback
    // Any non-hex character makes toLongOrNull fail, so "GG0000" gives the fallback.
    val value = digits.toLongOrNull(16) ?: return fallback
    // Six digits get full alpha added, so "0F766E" becomes 0xFF0F766E. Eight digits keep their own
    // alpha.
    return Color(if (digits.length == 6) value or 0xFF000000L else value)
}
