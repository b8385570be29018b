/*
 * Shows the Contacts settings screen with the given content padding, wiring only its back action
 * to the shared NavHostController.
 */
package com.velnomex.connect.ui.nav

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.velnomex.connect.ui.screens.settings.ContactsScreen

/** Body content for the Settings → Contacts screen. */
internal class NavGraphContactsContent(
    private val navController: NavHostController,
    private val contentPadding: PaddingValues,
) {
    @Composable
    operator fun invoke(
        @Suppress("UNUSED_PARAMETER") scope: AnimatedContentScope,
        @Suppress("UNUSED_PARAMETER") entry: NavBackStackEntry,
    ) {
        // Back pops the top entry; if this screen was opened from Health Profile, which pushes
        // this route, the pop lands back there.
        ContactsScreen(
            onBack = { navController.popBackStack() },
            contentPadding = contentPadding,
        )
    }
}
