/*
 * Shows the CORD settings screen with the given padding and maps its back and chat-backfill
 * actions onto the shared NavHostController.
 */
package com.velnomex.connect.ui.nav

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.velnomex.connect.ui.screens.settings.CordSettingsScreen

/** Body content for the "CORD" sub-screen. */
internal class NavGraphCordSettingsContent(
    private val contentPadding: PaddingValues,
    private val navController: NavHostController,
) {
    @Composable
    operator fun invoke(
        @Suppress("UNUSED_PARAMETER") scope: AnimatedContentScope,
        @Suppress("UNUSED_PARAMETER") entry: NavBackStackEntry,
    ) {
        // Back pops this entry; the chat-backfill action pushes the CordChat route on top, so
        // leaving that screen with back returns to these settings.
        CordSettingsScreen(
            contentPadding = contentPadding,
            onBack = { navController.popBackStack() },
            onOpenChatBackfill = { navController.navigate(OhdRoute.CordChat.route) },
        )
    }
}
