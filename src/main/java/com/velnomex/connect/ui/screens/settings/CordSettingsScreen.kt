/*
 * Edits the assistant address that CordAssistant keeps in its shared preferences, and offers a row
 * that opens the chat.
 */
package com.velnomex.connect.ui.screens.settings

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.velnomex.connect.ui.components.OhdField
import com.velnomex.connect.ui.components.OhdListItem
import com.velnomex.connect.ui.screens.cord.CordAssistant

/** Settings ▸ Cord: the address of the assistant the chat talks to, and the way into the chat. */
@Composable
fun CordSettingsScreen(
    contentPadding: PaddingValues,
    onBack: () -> Unit,
    onOpenChatBackfill: () -> Unit,
) {
    val context = LocalContext.current
    // Read from the preferences once per entry into composition, then kept in local state for the
    // field.
    val address = remember { mutableStateOf(CordAssistant.address(context)) }
    SettingsPage("Cord", contentPadding, onBack) {
        Box(Modifier.padding(16.dp)) {
            OhdField(
                label = "Assistant address",
                value = address.value,
                onValueChange = { address.value = it; CordAssistant.setAddress(context, it) },
                placeholder = "https://",
                hint = "The chat sends your questions here; it reads your data through the app's tools.",
            )
        }
        // The chat reads the address when it opens, so an edit here reaches the next chat opened.
        OhdListItem(primary = "Open chat", onClick = onOpenChatBackfill)
    }
}
