/*
 * Renders one form definition as a list row that, when tapped, writes that definition into the
 * caller's picked-form state.
 */
package com.velnomex.connect.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.velnomex.connect.data.FormDef
import com.velnomex.connect.ui.components.OhdValueRow

@Composable
private fun LazyItemScope.PickableFormRow(def: FormDef, pickedForm: MutableState<FormDef?>) {
    // A null def.hint falls back to provider and kind label.
    OhdValueRow(
        label = def.name,
        hint = def.hint ?: "${def.provider} · ${def.kind.label} form",
        origin = def.eventType,
        onClick = { pickedForm.value = def },
    )
}
