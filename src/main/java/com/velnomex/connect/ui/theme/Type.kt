package com.velnomex.connect.ui.theme

import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.sp
import com.velnomex.connect.R

/** Body text face (res/font/ohd_body.ttf). */
val OhdBody: FontFamily = FontFamily(Font(R.font.ohd_body))

/** Monospaced face for codes, lots and file names (res/font/ohd_mono.ttf). */
val OhdMono: FontFamily = FontFamily(Font(R.font.ohd_mono))

// The same families under the lowercase names some callers use.
@get:JvmName("ohdBodyAlias") val ohdBody: FontFamily get() = OhdBody
@get:JvmName("ohdMonoAlias") val ohdMono: FontFamily get() = OhdMono

/** Small mono line, e.g. an export's file name. */
val monoStyle: TextStyle = TextStyle(fontFamily = OhdMono, fontSize = 13.sp, color = OhdColors.Ink)
