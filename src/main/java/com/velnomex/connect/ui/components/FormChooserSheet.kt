/*
 * Shows a modal bottom sheet with a heading and a scrolling list of form definitions, one row and
 * a divider per form. Tapping a row passes that FormDef to onPick. The sheet does not close
 * itself, so closing it after a pick is up to the caller or to onDismiss.
 */
package com.velnomex.connect.ui.components

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.velnomex.connect.data.FormDef
import com.velnomex.connect.ui.icons.formIconByKey
import com.velnomex.connect.ui.theme.OhdBody
import com.velnomex.connect.ui.theme.OhdColors

/** Sheet listing [forms] under [title]; tapping one hands it to [onPick]. */
@Composable
fun FormChooserSheet(title: String, forms: List<FormDef>, onDismiss: () -> Unit, onPick: (FormDef) -> Unit) {
    ModalBottomSheet(onDismissRequest = onDismiss, containerColor = OhdColors.Bg) {
        Text(
            title,
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
            color = OhdColors.Ink,
            fontSize = 17.sp,
            fontWeight = FontWeight.W600,
            fontFamily = OhdBody,
        )
        LazyColumn {
            // Rows are keyed by form id, so ids must be unique within forms. A form without a hint
            // shows its provider and kind label instead, for example "provider · kind".
            items(forms, key = { it.id }) { def ->
                OhdValueRow(
                    label = def.name,
                    hint = def.hint ?: "${def.provider} · ${def.kind.label}",
                    origin = def.eventType,
                    onClick = { onPick(def) },
                    iconVec = formIconByKey(def.iconKey),
                )
                OhdDivider()
            }
        }
    }
}
