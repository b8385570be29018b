/*
 * Renders a fixed list of bundled libraries with their licences inside the shared SettingsPage
 * frame. Each pair becomes one list item followed by a divider, in list order.
 */
package com.velnomex.connect.ui.screens.settings

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable
import com.velnomex.connect.ui.components.OhdDivider
import com.velnomex.connect.ui.components.OhdListItem

/** The libraries the app is built with, and their licences. */
private val LIBRARIES = listOf(
    "AndroidX (Jetpack Compose, Navigation, Work, Room, Lifecycle)" to "Apache License 2.0",
    "Kotlin standard library" to "Apache License 2.0",
    "kotlinx.coroutines" to "Apache License 2.0",
    "kotlinx.serialization" to "Apache License 2.0",
    "Java Native Access (JNA)" to "Apache License 2.0 or LGPL 2.1",
    "SQLCipher" to "BSD 3-Clause",
    "cJSON" to "MIT",
    "OpenSSL" to "Apache License 2.0",
)

/** Settings ▸ About ▸ Open source licences. */
@Composable
fun LicencesScreen(
    contentPadding: PaddingValues,
    onBack: () -> Unit,
) {
    SettingsPage("Open source licences", contentPadding, onBack) {
        // Each pair is destructured into name and licence, and a divider follows every item, the
        // last one included.
        LIBRARIES.forEach { (name, licence) -> OhdListItem(primary = name, secondary = licence); OhdDivider() }
    }
}
