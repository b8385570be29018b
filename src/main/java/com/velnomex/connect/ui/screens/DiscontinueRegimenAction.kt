package com.velnomex.connect.ui.screens

import android.content.Context
import android.widget.Toast

/**
 * Function-object wrapper around the discontinue-regimen stub. It
 * only toasts and pops back.
 */
internal class DiscontinueRegimenAction(
    private val ctx: Context,
    private val m: MedDetail,
    private val onBack: () -> Unit,
) {
    /**
     * Changes no data here: shows a short toast naming the regimen, then calls onBack.
     */
    suspend operator fun invoke() {
        Toast.makeText(ctx, "Stopped ${m.name}", Toast.LENGTH_SHORT).show()
        onBack()
    }
}
