package com.velnomex.connect.ui.screens.settings

import android.content.Context
import androidx.compose.runtime.MutableState
import com.velnomex.connect.data.NutritionGoalsStore
import com.velnomex.connect.data.NutritionOverrides
import com.velnomex.connect.data.NutritionProfile
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Persist profile and overrides, then report back on the main thread; a failed save stays here. */
internal suspend fun saveNutritionGoals(
    ctx: Context,
    toPersist: NutritionProfile,
    overrides: NutritionOverrides,
    onToast: (String) -> Unit,
    onBack: () -> Unit,
    submitting: MutableState<Boolean>,
) {
    // If saveProfile throws, saveOverrides never runs and the error is shown instead of "Saved".
    val saved = runCatching {
        NutritionGoalsStore.saveProfile(ctx, toPersist)
        NutritionGoalsStore.saveOverrides(ctx, overrides)
    }
    // submitting is reset after either outcome.
    withContext(Dispatchers.Main) {
        submitting.value = false
        saved.onSuccess {
            onToast("Saved")
            onBack()
        }.onFailure { onToast("Couldn't save: ${it.message}") }
    }
}
