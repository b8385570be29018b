/*
 * Reads the share id from the back-stack entry's arguments, decodes it, and renders the share
 * detail screen with back, emergency and toast callbacks.
 */
package com.velnomex.connect.ui.nav

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable
import androidx.navigation.NavHostController
import com.velnomex.connect.ui.screens.ShareDetailScreen
import java.net.URLDecoder

/** Share detail — the route carries the URL-encoded share id as an arg. */
class ShareDetailDestination(
    private val contentPadding: PaddingValues,
    private val navController: NavHostController,
    private val toast: (String) -> Unit,
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        entry: androidx.navigation.NavBackStackEntry,
    ) {
        // A missing arguments bundle or missing key gives an empty string, not null.
        val raw = entry.arguments?.getString("shareId").orEmpty()
        // Decoding turns "a%20b" into "a b"; if it throws, as on a malformed escape such as "%zz",
        // the raw text is kept instead.
        val shareId = runCatching { URLDecoder.decode(raw, "UTF-8") }.getOrDefault(raw)
        ShareDetailScreen(
            shareId = shareId,
            contentPadding = contentPadding,
            onBack = { navController.popBackStack() },
            onJumpToEmergency = { navController.navigate(OhdRoute.OperatorEmergency.route) },
            onToast = { msg -> toast(msg) },
        )
    }
}
