/*
 * Builds one light Material 3 color scheme from BrandColors and applies it, with the shared
 * Typography, to composable content through MaterialTheme. Any role left unset keeps the
 * lightColorScheme default, and the system dark-mode setting is not consulted.
 */
package com.dp.uberelevatorapp.ui.theme

import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * Several roles share one color: Steel backs secondary and tertiary, while Line backs
 * outlineVariant, surfaceContainerHigh, surfaceContainerHighest and surfaceDim, so components
 * using those roles look alike.
 */
private val ElevatersColors: ColorScheme = lightColorScheme(
    primary = BrandColors.Primary,
    onPrimary = Color.White,
    primaryContainer = BrandColors.PrimaryContainer,
    onPrimaryContainer = BrandColors.OnPrimaryContainer,
    inversePrimary = BrandColors.Highlight,
    secondary = BrandColors.Steel,
    onSecondary = Color.White,
    secondaryContainer = BrandColors.Mist,
    onSecondaryContainer = BrandColors.Ink,
    tertiary = BrandColors.Steel,
    onTertiary = Color.White,
    tertiaryContainer = BrandColors.Highlight,
    onTertiaryContainer = BrandColors.Ink,
    background = BrandColors.Paper,
    onBackground = BrandColors.Ink,
    surface = Color.White,
    onSurface = BrandColors.Ink,
    surfaceVariant = BrandColors.Mist,
    onSurfaceVariant = BrandColors.Muted,
    surfaceTint = BrandColors.Primary,
    inverseSurface = BrandColors.Midnight,
    inverseOnSurface = Color.White,
    error = BrandColors.Error,
    onError = Color.White,
    errorContainer = Color(0xFFFFDAD6),
    onErrorContainer = Color(0xFF410002),
    outline = BrandColors.Outline,
    outlineVariant = BrandColors.Line,
    surfaceBright = Color.White,
    surfaceContainer = BrandColors.Mist,
    surfaceContainerHigh = BrandColors.Line,
    surfaceContainerHighest = BrandColors.Line,
    surfaceContainerLow = BrandColors.Paper,
    surfaceContainerLowest = Color.White,
    surfaceDim = BrandColors.Line
)

@Composable
fun UberElevatorAppTheme(content: @Composable () -> Unit) {
    // Wrap screen roots in this so descendants get these colors and type styles instead of
    // Material defaults.
    MaterialTheme(colorScheme = ElevatersColors, typography = Typography, content = content)
}
