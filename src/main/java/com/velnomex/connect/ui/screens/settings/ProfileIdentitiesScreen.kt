/*
 * Shows the open storage's user, path and truncated token. These are loaded once on Dispatchers.IO
 * through produceState and listed in the shared SettingsPage frame.
 */
package com.velnomex.connect.ui.screens.settings

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import com.velnomex.connect.data.StorageRepository
import com.velnomex.connect.ui.components.OhdDivider
import com.velnomex.connect.ui.components.OhdListItem
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Settings ▸ Access ▸ Linked identities: the identity of the open storage. */
@Composable
fun ProfileIdentitiesScreen(
    contentPadding: PaddingValues,
    onBack: () -> Unit,
) {
    // Starts as null, so the page shows only its top bar until identity() returns. The producer
    // runs once while the screen stays composed.
    val identity by produceState<StorageRepository.Identity?>(null) {
        value = withContext(Dispatchers.IO) { StorageRepository.identity() }
    }
    SettingsPage("Linked identities", contentPadding, onBack) {
        // A null token is shown as an on-device note rather than a blank line.
        identity?.let { id ->
            listOf("User" to id.userUlid, "Storage" to id.storagePath, "Token" to (id.tokenTruncated ?: "none (on this device)"))
                .forEach { (label, value) -> OhdListItem(primary = label, secondary = value); OhdDivider() }
        }
    }
}
