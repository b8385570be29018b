package com.velnomex.connect.ui.nav

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.velnomex.connect.ui.screens.FoodCreateScreen
import java.net.URLDecoder

/**
 * `LogFoodCreate` composable host. Decodes the optional `prefill`
 * query arg + wires the navigation closures + toast sinks, then
 * hands everything to [FoodCreateScreen].
 *
 * Prefill semantics:
 *   - No `prefill` arg (or an empty one) opens an empty form.
 *   - A non-empty `prefill` arg pre-seeds the `name` field. The
 *     value is URL-decoded; on a decode failure the raw value is used.
 *
 * Closure map:
 *   - `onBack` → `navController.popBackStack()`.
 *   - `onSummary` → `toast(summary)`.
 *   - `onMessage` → `toast(msg)`.
 *
 * Plumbs [contentPadding] from the parent `Scaffold` into
 * [FoodCreateScreen].
 */
internal class FoodCreateDestination(
    private val navController: NavHostController,
    private val toast: (String) -> Unit,
    private val contentPadding: PaddingValues,
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry,
    ) {
        val rawPrefill = entry.arguments?.getString("prefill").orEmpty()
        // Decoding an empty string yields an empty string, so ifEmpty turns both a missing and an
        // empty arg into null, the form's single "no prefill" value.
        val prefill = runCatching {
            // "tea+bag" decodes to "tea bag"; "100%" fails, stays "100%", is non-empty and still
            // seeds the name.
            URLDecoder.decode(rawPrefill, Charsets.UTF_8.name())
        }.getOrDefault(rawPrefill).ifEmpty { null }
        FoodCreateScreen(
            initialName = prefill,
            onBack = { navController.popBackStack() },
            onSummary = { summary -> toast(summary) },
            onMessage = { msg -> toast(msg) },
            contentPadding = contentPadding,
        )
    }
}
