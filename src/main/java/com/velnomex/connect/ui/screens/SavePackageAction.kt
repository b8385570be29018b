/*
 * Reacts to a finished package save: on success it bumps the shared refresh counter and shows a
 * short saved or removed toast; on failure it shows only a longer error toast.
 */
package com.velnomex.connect.ui.screens

import android.content.Context
import android.widget.Toast

import androidx.compose.runtime.MutableState

/**
 * Function-object wrapper around the "Keep this" / "Remove" follow-
 * up that runs after a package save returns.
 */
internal class SavePackageAction(
    private val result: Result<*>,
    private val ctx: Context,
    private val status: String,
    private val refresh: MutableState<Int>,
) {
    suspend operator fun invoke() {
        if (result.isSuccess) {
            refresh.value = refresh.value + 1
            // Only the exact status "discarded" reads as removed; every other status reports
            // saved.
            val msg = if (status == "discarded") "Package removed" else "Package saved"
            Toast.makeText(ctx, msg, Toast.LENGTH_SHORT).show()
        } else {
            Toast
                .makeText(
                    ctx,
                    "Couldn't save package.",
                    Toast.LENGTH_LONG,
                ).show()
        }
    }
}
