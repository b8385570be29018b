/*
 * Renders the Shares screen's bottom bar with two buttons that open nothing themselves; each only
 * writes to MutableState flags passed in by the caller, which owns and reacts to them.
 */
package com.velnomex.connect.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.velnomex.connect.data.ShareQrData
import com.velnomex.connect.ui.components.OhdButton
import com.velnomex.connect.ui.components.OhdButtonVariant
import com.velnomex.connect.ui.components.OhdDivider

/**
 * Bottom action bar — "Scan a code" + "New share".
 */
@Composable
internal fun SharesScreenActions(
    showScan: MutableState<Boolean>,
    scanPrefill: MutableState<ShareQrData?>,
    showCreate: MutableState<Boolean>,
) {
    Column {
        OhdDivider()
        // Both buttons carry weight(1f), so they split the row's width evenly after the 8dp gap.
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 12.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Only raises showScan and leaves scanPrefill as it is.
            OhdButton(
                label = "Scan a code",
                onClick = { showScan.value = true },
                modifier = Modifier.weight(1f),
                variant = OhdButtonVariant.Ghost,
            )
            // Clears scanPrefill before raising showCreate, so anything reading it sees null
            // rather than a previously scanned ShareQrData.
            OhdButton(
                label = "New share",
                onClick = {
                    scanPrefill.value = null
                    showCreate.value = true
                },
                modifier = Modifier.weight(1f),
                variant = OhdButtonVariant.Primary,
            )
        }
    }
}
