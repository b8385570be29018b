/*
 * Renders the Cord chat route directly, without the operator scaffold, so the chat screen receives
 * the outer padding itself.
 */
package com.velnomex.connect.ui.nav

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.velnomex.connect.ui.screens.cord.CordChatScreen

/** Cord chat screen, hosted without the operator scaffold. */
internal class CordChatDestination(
    private val navController: NavHostController,
    private val contentPadding: PaddingValues,
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // Closing the chat pops the back stack, returning the user to the route that opened it.
        CordChatScreen(
            onClose = { navController.popBackStack() },
            contentPadding = contentPadding,
        )
    }
}
