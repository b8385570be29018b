package com.velnomex.connect.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable

/** The app's Material theme: the light OHD colour scheme. */
@Composable
fun OhdConnectTheme(content: @Composable () -> Unit) {
    MaterialTheme(colorScheme = OhdLightColorScheme, content = content)
}
