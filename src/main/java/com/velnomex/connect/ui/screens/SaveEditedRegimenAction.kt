package com.velnomex.connect.ui.screens

import android.content.Context
import android.widget.Toast

/**
 * Function-object wrapper around the save-edited-regimen stub. It
 * only toasts and pops back.
 */
internal class SaveEditedRegimenAction(
    private val ctx: Context,
    private val name: String,
    private val onBack: () -> Unit,
) {
    /**
     * Saves nothing itself: toasts the edited name, then calls onBack to leave the screen.
     */
    suspend operator fun invoke() {
        Toast.makeText(ctx, "Updated $name", Toast.LENGTH_SHORT).show()
        onBack()
    }
}
