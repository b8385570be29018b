/*
 * Renders one recent symptom as a form preview row with two separate tap actions.
 */
package com.velnomex.connect.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.velnomex.connect.data.FormCatalog
import com.velnomex.connect.data.FormDef
import com.velnomex.connect.ui.components.FormPreview

@Composable
private fun LazyItemScope.RecentSymptomRow(
    r: RecentSymptom,
    pickedForm: MutableState<FormDef?>,
    editTarget: MutableState<RecentSymptom?>,
) {
    // A tap picks the catalog symptom form matched by name, while the edit action stores this
    // entry in editTarget; no field values are passed.
    FormPreview(
        label = r.name,
        value = recentValue(r),
        sub = recentSub(r),
        meta = fmtRelative(r.tsMs),
        values = emptyMap(),
        eventType = r.eventType,
        onTap = { pickedForm.value = FormCatalog.symptom(r.name) },
        onEdit = { editTarget.value = r },
    )
}
