package com.velnomex.connect.ui.screens

import android.content.Context
import android.widget.Toast

/**
 * A failed save (no regimen id) surfaces a long toast; otherwise the
 * saved and dismiss callbacks run.
 */
internal fun customMedicationSave(
    regimenId: String?,
    ctx: Context,
    onSaved: () -> Unit,
    onDismiss: () -> Unit,
) {
    // An empty or whitespace-only id counts as a failed save, like null.
    if (regimenId.isNullOrBlank()) {
        Toast.makeText(ctx, "Couldn't save medication", Toast.LENGTH_LONG).show()
        return
    }
    // onSaved always runs before onDismiss.
    onSaved()
    onDismiss()
}
