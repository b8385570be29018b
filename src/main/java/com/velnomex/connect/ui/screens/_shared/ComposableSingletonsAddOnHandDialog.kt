/*
 * Holds one cached composable lambda that draws nothing and only skips its group when
 * recomposition allows it.
 */
package com.velnomex.connect.ui.screens._shared

import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance

object ComposableSingletonsAddOnHandDialog {
    internal val `lambda-1`: Function2<Composer, Int, Any?> =
        composableLambdaInstance(-296907336, false) { composer: Composer, changed: Int ->
            if (changed and 0b1011 != 0b0010 || !composer.skipping) {
            } else {
                // Reached only when the changed flags permit skipping and the composer is
                // skipping.
                composer.skipToGroupEnd()
            }
        }
}
