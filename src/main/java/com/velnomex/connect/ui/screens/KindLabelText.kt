/*
 * Renders a field kind's label from labelFor as one line of regular-weight 14sp body text in the
 * theme's ink color.
 */
package com.velnomex.connect.ui.screens

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.velnomex.connect.data.FieldKind
import com.velnomex.connect.ui.theme.OhdColors
import com.velnomex.connect.ui.theme.ohdBody

@Composable
internal fun KindLabelText(kind: FieldKind) {
    // The style values are fixed here, so every kind's label looks the same.
    Text(
        text = kind.labelFor(),
        fontFamily = ohdBody,
        fontWeight = FontWeight.W400,
        fontSize = 14.sp,
        color = OhdColors.Ink,
    )
}
