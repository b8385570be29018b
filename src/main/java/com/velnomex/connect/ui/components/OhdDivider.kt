package com.velnomex.connect.ui.components

import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import com.velnomex.connect.ui.theme.OhdColors

/** Hairline divider between rows. */
@Composable
fun OhdDivider() {
    HorizontalDivider(thickness = 1.dp, color = OhdColors.LineSoft)
}
