package com.velnomex.connect.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.velnomex.connect.data.FormDef
import com.velnomex.connect.ui.components.FormPreview

/**
 * A preview tile for one measurement form, with [measureHint] as its
 * subtitle. Both actions open the form.
 */
@Suppress("ClassName")
internal class MeasuredFormPreviewItem(
    private val def: FormDef,
    private val formFor: MutableState<FormDef?>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        // The subtitle comes from def.measureHint(), not def.hint, with no fallback string here.
        // Both callbacks set formFor to def.
        FormPreview(
            def = def,
            values = emptyMap(),
            sub = def.measureHint(),
            onTap = { formFor.value = def },
            onEdit = { formFor.value = def },
        )
    }
}
