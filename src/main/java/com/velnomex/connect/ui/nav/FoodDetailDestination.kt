package com.velnomex.connect.ui.nav

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.platform.LocalContext
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.velnomex.connect.ui.screens.FoodDetailScreen
import com.velnomex.connect.ui.screens.foodByName
import java.net.URLDecoder

/**
 * `FoodDetail` composable host. Decodes the `name` path arg
 * (URL-encoded by [OhdRoute.FoodDetail.forName]), then looks up the
 * matching item via [foodByName] and hands it to [FoodDetailScreen].
 *
 * Closure map:
 *   - `onBack` → `navController.popBackStack()`.
 *   - `onSummary` → `toast(summary)`, then pop *both* this detail
 *     screen + the screen under it.
 *   - `onMessage` → `toast(msg)`.
 *
 * If the name doesn't resolve to any item, a LaunchedEffect pops
 * back instead of rendering the detail screen.
 *
 * Plumbs [contentPadding] from the parent `Scaffold` into
 * [FoodDetailScreen].
 */
internal class FoodDetailDestination(
    private val navController: NavHostController,
    private val toast: (String) -> Unit,
    private val contentPadding: PaddingValues,
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry,
    ) {
        // The encode→decode mirrors `OhdRoute.FoodDetail.forName`.
        val rawName = entry.arguments?.getString("name").orEmpty()
        // A missing arg becomes an empty name, which takes the same lookup and, if unmatched, the
        // same pop back.
        val foodName = runCatching {
            URLDecoder.decode(rawName, Charsets.UTF_8.name())
        }.getOrDefault(rawName)
        val context = LocalContext.current
        // Runs on every recomposition with the decoded text, so it must equal the name forName
        // encoded.
        val item = foodByName(foodName, context = context)
        // Keyed on foodName, the effect pops once for this name rather than on every
        // recomposition; nothing is drawn meanwhile.
        if (item == null) {
            // Name didn't match any item. Pop back.
            LaunchedEffect(foodName) { navController.popBackStack() }
            return
        }
        // Confirm pops twice in a row; a pop with nothing left to remove returns false and changes
        // nothing.
        FoodDetailScreen(
            food = item,
            onBack = { navController.popBackStack() },
            onSummary = { message ->
                toast(message)
                // Successful confirm pops *both* Detail + the screen
                // under it.
                navController.popBackStack()
                navController.popBackStack()
            },
            onMessage = { msg -> toast(msg) },
            contentPadding = contentPadding,
        )
    }
}
