package com.velnomex.connect.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * Central color catalogue for OHD Connect.
 */
object OhdColors {
    // --- Brand ---
    val Red: Color = Color(0xFFB62121)
    /**
     * Darker brand shade. The light scheme uses it for error and onPrimaryContainer.
     */
    val RedDark: Color = Color(0xFF8E1919)
    /**
     * Pale brand tint, used as the light scheme's primaryContainer.
     */
    val RedTint: Color = Color(0xFFF7E8E8)

    // --- Surfaces ---
    val Bg: Color = Color(0xFFFFFFFF)

    // --- Borders & text ---
    val Line: Color = Color(0xFFE5E5E5)
    /** Faint divider, lighter than [Line]. */
    val LineSoft: Color = Color(0xFFF2F2F2)
    val Ink: Color = Color(0xFF0A0A0A)
    val InkSoft: Color = Color(0xFF3A3A3A)
    val Muted: Color = Color(0xFF6B6B6B)

    // --- Status ---
    val Success: Color = Color(0xFF1F8E4A)
    val Warn: Color = Color(0xFFB57500)

    // --- Form-block accent colors ---
    val FormRose: Color = Color(0xFFDB2777)
    val FormBlue: Color = Color(0xFF2563EB)
    val FormPurple: Color = Color(0xFF7C3AED)
    val FormTeal: Color = Color(0xFF0D9488)
    val FormLime: Color = Color(0xFF65A30D)
    val FormOrange: Color = Color(0xFFE07A1B)

    // --- Elevated surface & white ---
    val BgElevated: Color = Color(0xFFFAFAFA)
    /**
     * Same value as Bg. The light scheme takes White for on-colors and Bg for surfaces.
     */
    val White: Color = Color(0xFFFFFFFF)
}
