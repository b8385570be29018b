package com.velnomex.connect.ui.screens

import androidx.compose.ui.graphics.Color

/** A `#RRGGBB` / `#AARRGGBB` colour, or null when [hex] is null or not a colour. */
fun parseHex(hex: String?): Color? = hex?.let { runCatching { Color(android.graphics.Color.parseColor(it)) }.getOrNull() }
