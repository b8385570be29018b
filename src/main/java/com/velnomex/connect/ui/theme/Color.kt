package com.velnomex.connect.ui.theme

import androidx.compose.material3.ColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.ui.graphics.Color

/**
 * Light Material 3 color scheme built from the design tokens.
 *
 * Mapping:
 *  - primary  = Red
 *  - background / surface = Bg (white)
 *  - onSurface(Variant) = Ink / Muted
 *  - outline = Line
 *  - error = RedDark
 */
val OhdLightColorScheme: ColorScheme = lightColorScheme(
    primary = OhdColors.Red,
    onPrimary = OhdColors.White,
    primaryContainer = OhdColors.RedTint,
    onPrimaryContainer = OhdColors.RedDark,

    secondary = OhdColors.Ink,
    onSecondary = OhdColors.White,

    background = OhdColors.Bg,
    onBackground = OhdColors.Ink,

    surface = OhdColors.Bg,
    onSurface = OhdColors.Ink,
    surfaceVariant = OhdColors.BgElevated,
    onSurfaceVariant = OhdColors.Muted,
    // Disable Material 3's automatic primary tint on elevated surfaces so
    // cards remain neutral.
    surfaceTint = Color.Transparent,

    error = OhdColors.RedDark,
    onError = OhdColors.White,

    outline = OhdColors.Line,
    outlineVariant = OhdColors.LineSoft,

    // Pin the low surface containers to Bg and the others to the elevated tone.
    surfaceContainerLow = OhdColors.Bg,
    surfaceContainer = OhdColors.BgElevated,
    surfaceContainerHigh = OhdColors.BgElevated,
    surfaceContainerHighest = OhdColors.BgElevated,
    surfaceContainerLowest = OhdColors.Bg,
)
