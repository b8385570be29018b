/*
 * Draws a full-width header band with the title upper-cased in the muted body style over the
 * background color. A null callback yields a lone Text; otherwise a Row places the title beside a
 * tappable action label.
 */
package com.velnomex.connect.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.velnomex.connect.ui.theme.OhdColors
import com.velnomex.connect.ui.theme.ohdBody

/**
 * Section header band — uppercase letterspaced label on `--bg`.
 *
 * Optionally renders a trailing red `+ Add` button. The add button is a
 * transparent text button that dispatches [onAdd] when tapped.
 */
@Composable
fun OhdSectionHeader(
    title: String,
    modifier: Modifier = Modifier,
    onAdd: (() -> Unit)? = null,
    action: String = "+ Add",
) {
    // Without a callback, the caller's modifier goes straight onto the single Text, so the band
    // and padding wrap the title itself.
    if (onAdd == null) {
        Text(
            text = title.uppercase(),
            modifier = modifier
                .fillMaxWidth()
                .background(OhdColors.Bg)
                .padding(horizontal = 16.dp, vertical = 8.dp),
            color = OhdColors.Muted,
            fontSize = 11.sp,
            fontWeight = FontWeight.W500,
            fontFamily = ohdBody,
            letterSpacing = 2.sp,
        )
        // The early return stops the Row branch below from also running.
        return
    }
    // In this branch the caller's modifier moves to the Row, and SpaceBetween pushes the action
    // label to the trailing edge.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .background(OhdColors.Bg)
            .padding(horizontal = 16.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = title.uppercase(),
            color = OhdColors.Muted,
            fontSize = 11.sp,
            fontWeight = FontWeight.W500,
            fontFamily = ohdBody,
            letterSpacing = 2.sp,
        )
        // The click area gets a fresh Modifier, so only this label and its small padding respond
        // to taps.
        Text(
            text = action,
            modifier = Modifier
                .clickable { onAdd() }
                .padding(horizontal = 4.dp, vertical = 2.dp),
            color = OhdColors.Red,
            fontSize = 13.sp,
            fontWeight = FontWeight.W600,
            fontFamily = ohdBody,
        )
    }
}
