/*
 * Holds the app's color tokens as fixed ARGB values, grouped as brand, surface, border/text,
 * status and form accents, plus lowercase alias getters that return the same tokens. The light
 * color scheme reads these tokens by their capitalized names. Changing a value here therefore
 * recolors both the scheme and every caller of the aliases.
 */
package com.velnomex.connect.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * Central color catalogue for OHD Connect.
 */
object OhdColors {
    // --- Brand ---
    val Red: Color = Color(0xFFB62121)
    val RedDark: Color = Color(0xFF8E1919)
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
     * Same ARGB as Bg but kept as its own token, so onPrimary and onError can change independently
     * of the backgrounds.
     */
    val White: Color = Color(0xFFFFFFFF)

    /** Warm pale band that closes the plan section. */
    val tintWarm: Color = Color(0xFFFBF1E6)

    // --- Other names callers read; each is the token above (JvmName keeps the getters apart) ---
    val Accent: Color get() = Red
    @get:JvmName("redAlias") val red: Color get() = Red
    @get:JvmName("bgAlias") val bg: Color get() = Bg
    @get:JvmName("bgElevatedAlias") val bgElevated: Color get() = BgElevated
    @get:JvmName("lineAlias") val line: Color get() = Line
    @get:JvmName("lineSoftAlias") val lineSoft: Color get() = LineSoft
    @get:JvmName("inkAlias") val ink: Color get() = Ink
    @get:JvmName("inkSoftAlias") val inkSoft: Color get() = InkSoft
    @get:JvmName("mutedAlias") val muted: Color get() = Muted
    @get:JvmName("successAlias") val success: Color get() = Success
    @get:JvmName("warnAlias") val warn: Color get() = Warn
    @get:JvmName("formRoseAlias") val formRose: Color get() = FormRose
    @get:JvmName("formBlueAlias") val formBlue: Color get() = FormBlue
    @get:JvmName("formPurpleAlias") val formPurple: Color get() = FormPurple
    @get:JvmName("formTealAlias") val formTeal: Color get() = FormTeal
    @get:JvmName("formLimeAlias") val formLime: Color get() = FormLime
    @get:JvmName("formOrangeAlias") val formOrange: Color get() = FormOrange
}
