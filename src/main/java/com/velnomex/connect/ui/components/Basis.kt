/*
 * Defines five basis choices, each pairing a display label with an icon and an accent colour; two
 * icons come from the Material outlined set and three from OhdIcons.
 */
package com.velnomex.connect.ui.components

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Schedule
import androidx.compose.material.icons.outlined.ShowChart
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import com.velnomex.connect.ui.icons.OhdIcons
import com.velnomex.connect.ui.theme.OhdColors

/**
 * Declaration order fixes each entry's ordinal and its place in entries, so reordering changes any
 * iteration over them.
 */
internal enum class Basis(val label: String, val icon: ImageVector, val accent: Color) {
    Time("Time", Icons.Outlined.Schedule, OhdColors.red),
    Food("Food", OhdIcons.utensils, OhdColors.formOrange),
    Activity("Activity", OhdIcons.activity, OhdColors.success),
    Symptom("Symptom", OhdIcons.thermometer, OhdColors.warn),
    Reading("Reading", Icons.Outlined.ShowChart, OhdColors.formBlue),
}
