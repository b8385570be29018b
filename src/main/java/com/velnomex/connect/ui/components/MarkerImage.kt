package com.velnomex.connect.ui.components

import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope

/** A marker image identified by [id]; [draw] paints it into the given size with the given colour. */
data class MarkerImage(val id: String, val label: String, val draw: DrawScope.(s: Size, line: Color) -> Unit)
