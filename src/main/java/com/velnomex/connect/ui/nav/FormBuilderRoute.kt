/*
 * Opens the form builder as a navigation destination, either blank or prefilled with a stored form
 * whose id comes URL-encoded in the "editId" argument. invoke decodes the id, finds the form in
 * FormStore and passes it to FormBuilderScreen. Both callbacks pop the back stack, and save first
 * reports the name and field count through toast.
 */
package com.velnomex.connect.ui.nav

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.velnomex.connect.data.FormSpec
import com.velnomex.connect.data.FormStore
import com.velnomex.connect.ui.screens.FormBuilderScreen
import java.net.URLDecoder

internal class FormBuilderRoute(
    private val navController: NavHostController,
    private val toast: (String) -> Unit,
    private val contentPadding: PaddingValues,
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
        val ctx = LocalContext.current
        val editIdEncoded = backStackEntry.arguments?.getString("editId").orEmpty()
        // A malformed escape makes decode throw, and the raw argument is then used as the id.
        val editId = runCatching { URLDecoder.decode(editIdEncoded, "UTF-8") }
            .getOrElse { editIdEncoded }
        // If editing an existing form, load it from storage; otherwise pass null.
        val loadedForm = remember(editId) {
            if (editId.isBlank()) null
            else FormStore.load(ctx)
                .firstOrNull { it.id == editId }
        }
        // A save with a blank name and 3 fields shows: Saved "untitled form" (3 fields).
        FormBuilderScreen(
            onBack = { navController.popBackStack() },
            onSave = { spec: FormSpec ->
                toast("Saved \"${spec.name.ifBlank { "untitled form" }}\" (${spec.fields.size} fields)")
                navController.popBackStack()
            },
            existing = loadedForm,
            contentPadding = contentPadding,
        )
    }
}
