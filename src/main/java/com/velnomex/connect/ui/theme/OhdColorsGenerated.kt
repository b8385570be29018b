/*
 * Holds a standalone palette of fixed ARGB tokens. BrandRed and DeepRed equal OhdColors.Red and
 * RedDark, but Ink and Muted differ, so the two palettes are not interchangeable.
 */
package com.velnomex.connect.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * Color tokens of the generated palette.
 */
object OhdColorsGenerated {
    val BrandRed: Color = Color(0xFFB62121)
    val DeepRed: Color = Color(0xFF8E1919)
    val Ink: Color = Color(0xFF202020)
    val Paper: Color = Color(0xFFF1F1F1)
    val Muted: Color = Color(0xFF5A5A5A)
    val Faint: Color = Color(0xFF8A8A8A)
    val Line: Color = Color(0xFFE5E5E5)
    val LineStrong: Color = Color(0xFFD6D6D6)
    val SurfaceAlt: Color = Color(0xFFF5F5F6)
    val White: Color = Color(0xFFFFFFFF)
    val Black: Color = Color(0xFF000000)
}
