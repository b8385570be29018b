package com.velnomex.connect.ui.nav

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.velnomex.connect.ui.screens.FoodSearchScreen
import java.net.URLDecoder

/**
 * `LogFoodSearch` composable host. Decodes the optional `prefill` query
 * arg, wires the navigation closures, then hands everything
 * to [FoodSearchScreen].
 *
 * Pre-fill semantics:
 *   - No `prefill` arg — empty query.
 *   - A `prefill` arg pre-seeds the search box.
 *
 * Closure map:
 *   - `onBack` / `onClose` → `navController.popBackStack()`.
 *   - `onFoodSelected` → `OhdRoute.FoodDetail.forName(name)`; the
 *     detail screen resolves the item again by name.
 *   - `onCreateNewPrefilled` →
 *     `OhdRoute.LogFoodCreate.withPrefill(query)` — pre-fills the
 *     new-form `name` field from the typed search query.
 *
 * Plumbs [contentPadding] from the parent `Scaffold` into
 * [FoodSearchScreen].
 */
internal class FoodSearchDestination(
    private val navController: NavHostController,
    private val contentPadding: PaddingValues,
) {
    /**
     * Called like a composable function from the nav graph; each recomposition re-reads the
     * argument and rebuilds every closure.
     */
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry,
    ) {
        // Decode the optional `prefill` query arg; `URLDecoder.decode`
        // turns both `%20` and `+` into a space. On a decode failure the
        // raw value is used as is.
        val rawPrefill = entry.arguments?.getString("prefill").orEmpty()
        // A malformed escape such as "50%" throws, so the search box gets the raw "50%" rather
        // than the screen failing.
        val prefill = runCatching {
            // The charset-name overload declares a checked encoding exception; runCatching absorbs
            // that too.
            URLDecoder.decode(rawPrefill, Charsets.UTF_8.name())
        }.getOrDefault(rawPrefill)
        // Unlike the create form, an absent prefill reaches this screen as an empty string, never
        // null.
        FoodSearchScreen(
            initialQuery = prefill,
            onBack = { navController.popBackStack() },
            onClose = { navController.popBackStack() },
            onFoodSelected = { picked ->
                navController.navigate(OhdRoute.FoodDetail.forName(picked.name))
            },
            onCreateNewPrefilled = { query ->
                // Lands in LogFoodCreate with `name` pre-seeded from the
                // typed search query.
                navController.navigate(OhdRoute.LogFoodCreate.withPrefill(query))
            },
            contentPadding = contentPadding,
        )
    }
}
