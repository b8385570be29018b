package com.velnomex.connect.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.velnomex.connect.data.FormDef
import com.velnomex.connect.ui.components.FormPreview

/**
 * A preview row for one custom form, using the form's hint (or
 * "custom form") as its subtitle. Both actions open the form.
 */
@Suppress("ClassName")
internal class CustomFormPreviewItem(
    private val def: FormDef,
    private val formFor: MutableState<FormDef?>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        // Both callbacks set formFor to this same def, so the row keeps no state of its own. A
        // null hint shows "custom form".
        FormPreview(
            def = def,
            values = emptyMap(),
            sub = def.hint ?: "custom form",
            onTap = { formFor.value = def },
            onEdit = { formFor.value = def },
        )
    }
}
