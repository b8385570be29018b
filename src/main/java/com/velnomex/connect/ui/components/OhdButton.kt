package com.velnomex.connect.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.velnomex.connect.ui.theme.OhdBody
import com.velnomex.connect.ui.theme.OhdColors

/** Primary = red fill; Secondary = elevated fill; Ghost = outlined; Destructive = outlined in dark red. */
enum class OhdButtonVariant { Primary, Secondary, Ghost, Destructive }

/** Button with radius 8: the variant sets fill, outline and text colour; disabled is faded and ignores taps. */
@Composable
fun OhdButton(
    label: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    variant: OhdButtonVariant = OhdButtonVariant.Primary,
    enabled: Boolean = true,
) {
    val shape = RoundedCornerShape(8.dp)
    val (fill, text) = when (variant) {
        OhdButtonVariant.Primary -> OhdColors.Red to OhdColors.White
        OhdButtonVariant.Secondary -> OhdColors.BgElevated to OhdColors.Ink
        OhdButtonVariant.Ghost -> OhdColors.Bg to OhdColors.Ink
        OhdButtonVariant.Destructive -> OhdColors.Bg to OhdColors.RedDark
    }
    val outline = if (variant == OhdButtonVariant.Destructive) OhdColors.RedDark else OhdColors.Line
    Box(
        modifier = modifier
            .alpha(if (enabled) 1f else 0.45f)
            .heightIn(min = 40.dp)
            .background(fill, shape)
            .border(1.dp, if (variant == OhdButtonVariant.Primary) fill else outline, shape)
            .clickable(enabled = enabled, role = Role.Button, onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 10.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(label, color = text, fontSize = 14.sp, fontWeight = FontWeight.W500, fontFamily = OhdBody)
    }
}
