package com.velnomex.connect.ui.screens

import androidx.compose.runtime.MutableIntState
import com.velnomex.connect.data.FormSubmit
import com.velnomex.connect.data.StorageRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Replaces a symptom: deletes the old event by ulid, saves the edited form, then bumps refreshTick
 * on the main thread.
 */
private suspend fun deleteAndPersistSymptom(
    symptom: RecentSymptom,
    submit: FormSubmit,
    refreshTick: MutableIntState,
) {
    val deleteArgs = JSONObject().put("ulid", symptom.ulid).toString()
    StorageRepository.executeToolJson("delete_event", deleteArgs)
    persistSymptomForm(submit)
    withContext(Dispatchers.Main) { refreshTick.intValue = refreshTick.intValue + 1 }
}
