/*
 * Renders a debug string as one Material3 Text in the theme's muted colour and body font at 11sp.
 */
package com.velnomex.connect.ui.screens.settings

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.velnomex.connect.ui.theme.OhdColors
import com.velnomex.connect.ui.theme.ohdBody

/** Small muted text used to render the debug dump. */
@Composable
fun DebugText(debugText: String) {
    // With no maxLines set, long dumps wrap over several lines.
    Text(
        text = debugText,
        color = OhdColors.muted,
        fontSize = 11.sp,
        fontWeight = FontWeight.W400,
        fontFamily = ohdBody,
    )
}
