package com.velnomex.connect.ui.screens

import androidx.compose.runtime.MutableState

internal fun reportSaveResult(
    result: Result<FoodItem>,
    submitting: MutableState<Boolean>,
    onSaved: (String) -> Unit,
    trimmedName: String,
    onBack: () -> Unit,
    onError: (String) -> Unit,
) {
    // Cleared before either branch runs, so the submitting flag resets on success and failure
    // alike.
    submitting.value = false
    result.onSuccess {
        onSaved("Saved \"$trimmedName\"")
        onBack()
    }
    result.onFailure { e ->
        onError("Couldn't save: ${e.message ?: e::class.simpleName ?: ""}")
    }
}
