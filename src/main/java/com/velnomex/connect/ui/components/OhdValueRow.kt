package com.velnomex.connect.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Edit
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
import com.velnomex.connect.ui.theme.OhdMono

/**
 * A value row: optional [iconVec] on a tile tinted [iconBg], the [label] with its [hint] and the
 * [origin] event type (mono) below, [value] and [meta] at the right, and an edit pencil when
 * [onEdit] is given. The row is tappable when [onClick] or [onLongClick] is given.
 */
@Composable
fun OhdValueRow(
    label: String,
    value: String? = null,
    hint: String? = null,
    meta: String? = null,
    origin: String? = null,
    onClick: (() -> Unit)? = null,
    onEdit: (() -> Unit)? = null,
    iconVec: ImageVector? = null,
    iconBg: Color? = null,
    onLongClick: (() -> Unit)? = null,
) {
    Row(
        Modifier
            .fillMaxWidth()
            .background(OhdColors.Bg)
            .then(
                if (onClick != null || onLongClick != null) Modifier.combinedClickable(onLongClick = onLongClick) { onClick?.invoke() }
                else Modifier,
            )
            .padding(horizontal = 16.dp, vertical = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        iconVec?.let {
            val tint = iconBg ?: OhdColors.Muted
            Box(Modifier.size(32.dp).background(tint.copy(alpha = 0.12f), RoundedCornerShape(8.dp)), contentAlignment = Alignment.Center) {
                Icon(it, contentDescription = null, tint = tint, modifier = Modifier.size(18.dp))
            }
        }
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Text(label, color = OhdColors.Ink, fontSize = 14.sp, fontWeight = FontWeight.W500, fontFamily = OhdBody)
            if (!hint.isNullOrBlank()) Text(hint, color = OhdColors.Muted, fontSize = 12.sp, fontFamily = OhdBody)
            if (!origin.isNullOrBlank()) Text(origin, color = OhdColors.Muted, fontSize = 11.sp, fontFamily = OhdMono)
        }
        if (!value.isNullOrBlank() || !meta.isNullOrBlank()) {
            Column(horizontalAlignment = Alignment.End, verticalArrangement = Arrangement.spacedBy(2.dp)) {
                if (!value.isNullOrBlank()) Text(value, color = OhdColors.Ink, fontSize = 14.sp, fontWeight = FontWeight.W500, fontFamily = OhdBody)
                if (!meta.isNullOrBlank()) Text(meta, color = OhdColors.Muted, fontSize = 12.sp, fontFamily = OhdBody)
            }
        }
        onEdit?.let {
            Icon(Icons.Outlined.Edit, contentDescription = "Edit", tint = OhdColors.Muted, modifier = Modifier.size(20.dp).clickable(onClick = it))
        }
    }
}
