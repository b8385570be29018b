package com.velnomex.connect.ui.screens

import androidx.compose.runtime.MutableIntState
import com.velnomex.connect.data.FormSubmit
import com.velnomex.connect.data.StorageRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Replaces a symptom: saves the edited form, deletes the old event by ulid, then bumps refreshTick
 * on the main thread. A save that fails throws before the old event is deleted; a delete that
 * fails throws after the refresh, so both events show.
 */
internal suspend fun deleteAndPersistSymptom(
    symptom: RecentSymptom,
    submit: FormSubmit,
    refreshTick: MutableIntState,
) {
    persistSymptomForm(submit)
    val deleteArgs = JSONObject().put("ulid", symptom.ulid).toString()
    val deleted = StorageRepository.executeToolJson("delete_event", deleteArgs)
    withContext(Dispatchers.Main) { refreshTick.intValue = refreshTick.intValue + 1 }
    deleted.getOrThrow()
}
