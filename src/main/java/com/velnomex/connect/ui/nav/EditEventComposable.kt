package com.velnomex.connect.ui.nav

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.velnomex.connect.ui.screens.EditEventScreen
import com.velnomex.connect.ui.screens.findEventByUlid
import java.net.URLDecoder

/**
 * Edit an existing event. Reads the `ulid` nav-arg, loads the matching
 * [com.velnomex.connect.data.OhdEvent] via [findEventByUlid], and renders
 * [EditEventScreen] with it.
 */
class EditEventComposable(
    private val contentPadding: PaddingValues,
    private val navController: NavHostController,
    private val toast: (String) -> Unit,
) {
    @Composable
    operator fun AnimatedContentScope.invoke(entry: NavBackStackEntry) {
        // A missing arguments bundle or missing key becomes an empty string, which still goes to
        // lookup.
        val rawUlid = entry.arguments?.getString("ulid").orEmpty()
        // Fall back to the raw argument if it can't be URL-decoded.
        val ulid = try {
            URLDecoder.decode(rawUlid, "UTF-8")
        } catch (e: Throwable) {
            rawUlid
        }
        // Keyed on the decoded ulid so lookup runs once per ulid rather than on every
        // recomposition.
        val event = remember(ulid) { findEventByUlid(ulid) }

        // Saving only shows the message; the screen stays on the stack.
        EditEventScreen(
            event = event,
            contentPadding = contentPadding,
            onBack = { navController.popBackStack() },
            onSave = { msg -> toast(msg) },
            onToast = { msg -> toast(msg) },
        )
    }
}
