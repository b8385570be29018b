package com.velnomex.connect.ui.components

import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.runtime.Composable
import com.velnomex.connect.ui.theme.OhdColors

/** On/off switch in the brand colour. */
@Composable
fun OhdToggle(checked: Boolean, onCheckedChange: (Boolean) -> Unit) {
    Switch(
        checked = checked,
        onCheckedChange = onCheckedChange,
        colors = SwitchDefaults.colors(checkedTrackColor = OhdColors.Red, uncheckedTrackColor = OhdColors.LineSoft),
    )
}
