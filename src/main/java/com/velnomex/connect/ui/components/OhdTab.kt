/*
 * Defines the fixed tab set, each entry pairing an uppercase label with an icon; both properties
 * are visible only within the module.
 */
package com.velnomex.connect.ui.components

import androidx.compose.ui.graphics.vector.ImageVector

import com.velnomex.connect.ui.icons.OhdIcons

/**
 * The four tabs — Home, Log, History, Settings.
 */
enum class OhdTab(internal val label: String, internal val icon: ImageVector) {
    Home("HOME", OhdIcons.home),
    Log("LOG", OhdIcons.plus),
    History("HISTORY", OhdIcons.history),
    Settings("SETTINGS", OhdIcons.settings),
}
