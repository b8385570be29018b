/*
 * Saves a custom food and passes the outcome to reportSaveResult, which runs every UI callback.
 */
package com.velnomex.connect.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import com.velnomex.connect.data.CustomFoodStore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Stores the food, then reports the outcome on the main thread.
internal suspend fun saveFoodCoroutine(
    context: Context,
    item: FoodItem,
    submitting: MutableState<Boolean>,
    onSaved: (String) -> Unit,
    trimmedName: String,
    onBack: () -> Unit,
    onError: (String) -> Unit,
) {
    // Exceptions thrown by the store become a failed Result instead of escaping, so the flag reset
    // still happens.
    val result = runCatching { CustomFoodStore.add(context, item) }
    // Switching to Main is needed because the callbacks write Compose state and navigate.
    withContext(Dispatchers.Main) {
        reportSaveResult(result, submitting, onSaved, trimmedName, onBack, onError)
    }
}
