/*
 * Deletes a stored event by its ulid through the storage tool call, then reports the outcome to
 * caller callbacks on the main thread.
 */
package com.velnomex.connect.ui.screens

import com.velnomex.connect.data.OhdEvent
import com.velnomex.connect.data.StorageRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

internal suspend inline fun deleteEvent(
    original: OhdEvent,
    crossinline onSaved: (String) -> Unit,
    crossinline onBack: () -> Unit,
    crossinline onError: (String) -> Unit,
) {
    val input = JSONObject().put("ulid", original.ulid).toString()
    // The call runs in the caller's coroutine context; only the callbacks below are switched to
    // Main.
    val result = StorageRepository.executeToolJson("delete_event", input)
    withContext(Dispatchers.Main) {
        // On success it confirms before navigating back; a failure without a message falls back to
        // fixed text and stays on screen.
        result.fold(
            onSuccess = {
                onSaved("Event deleted.")
                onBack()
            },
            onFailure = { err ->
                onError(err.message ?: "Couldn't delete the event")
            },
        )
    }
}
