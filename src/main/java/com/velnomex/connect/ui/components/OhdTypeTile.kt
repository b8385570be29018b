/*
 * Draws a full-width, clickable tile with an icon and label on one row, styled by the selected
 * flag. When selected, the border, background tint, border width and label color all shift to the
 * accent color; otherwise neutral theme colors are used.
 */
package com.velnomex.connect.ui.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.velnomex.connect.ui.theme.OhdBody
import com.velnomex.connect.ui.theme.OhdColors

/**
 * OHD type-picker tile — icon + label on a single line.
 *
 * Selection style: accent-tinted bg + thicker accent border.
 */
@Composable
fun OhdTypeTile(
    label: String,
    icon: ImageVector,
    selected: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    accent: Color = OhdColors.Red,
) {
    // One shape is shared by the background and the border, so the fill and the outline have
    // matching 12dp corners.
    val shape = RoundedCornerShape(12.dp)
    val border = if (selected) accent else OhdColors.Line
    // The selected fill is the accent at 10% alpha, a faint wash behind accent-colored text rather
    // than a solid block.
    val bg = if (selected) accent.copy(alpha = 0.10f) else OhdColors.Bg
    // Background and border come before clickable, and padding comes last, so the whole bordered
    // area, 14dp inset included, takes taps.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .background(bg, shape)
            .border(BorderStroke(if (selected) 1.5.dp else 1.dp, border), shape)
            .clickable { onClick() }
            .padding(horizontal = 14.dp, vertical = 14.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // The icon is always tinted with the accent, whether or not the tile is selected. A null
        // contentDescription leaves the label as the only text for accessibility.
        Icon(
            imageVector = icon,
            contentDescription = null,
            tint = accent,
            modifier = Modifier.size(20.dp),
        )
        // The label switches from Ink to the accent only when selected, so with the default Red
        // accent the text turns red.
        Text(
            text = label,
            fontFamily = OhdBody,
            fontWeight = FontWeight.W600,
            fontSize = 14.sp,
            color = if (selected) accent else OhdColors.Ink,
        )
    }
}
