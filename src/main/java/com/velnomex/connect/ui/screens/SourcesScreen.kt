package com.velnomex.connect.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.velnomex.connect.data.devices.DeviceSessionStore
import com.velnomex.connect.ui.components.OhdButton
import com.velnomex.connect.ui.components.OhdButtonVariant
import com.velnomex.connect.ui.components.OhdDivider
import com.velnomex.connect.ui.components.OhdListItem
import com.velnomex.connect.ui.components.OhdSectionHeader
import com.velnomex.connect.ui.components.OhdTopBar
import com.velnomex.connect.ui.theme.OhdBody
import com.velnomex.connect.ui.theme.OhdColors
import java.text.DateFormat
import java.util.Date
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Where data comes from: paired devices, Health Connect and file import, plus adding a device. */
@Composable
fun SourcesScreen(
    onBack: () -> Unit,
    onOpenHealthConnect: () -> Unit,
    onOpenImport: () -> Unit,
    onOpenPairing: () -> Unit,
    onOpenDevice: (pluginId: String, deviceId: String) -> Unit,
    contentPadding: PaddingValues = PaddingValues(0.dp),
) {
    val ctx = LocalContext.current
    var paired by remember { mutableStateOf<List<PairedRow>>(emptyList()) }
    LaunchedEffect(Unit) {
        paired = withContext(Dispatchers.IO) {
            DeviceSessionStore.all(ctx).map { s ->
                // The cursor is the newest stored reading's time in ms.
                val last = s.cursor?.toLongOrNull()
                PairedRow(
                    s.pluginId, s.deviceId, s.label.ifEmpty { s.deviceId },
                    if (last == null) "No readings yet" else "Last reading " + DateFormat.getDateTimeInstance().format(Date(last)),
                )
            }
        }
    }
    Column(Modifier.fillMaxSize().background(OhdColors.Bg).padding(contentPadding)) {
        OhdTopBar(title = "Sources", onBack = onBack)
        Column(
            Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 16.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            OhdSectionHeader(title = "PAIRED DEVICES")
            if (paired.isEmpty()) {
                Text("No devices paired yet.", color = OhdColors.Muted, fontFamily = OhdBody, fontSize = 13.sp)
            }
            paired.forEachIndexed { i, row ->
                OhdListItem(primary = row.label, secondary = row.statusLine, trailing = "›", onClick = { onOpenDevice(row.pluginId, row.deviceId) })
                if (i < paired.lastIndex) OhdDivider()
            }
            OhdButton(label = "Add a device", onClick = onOpenPairing, modifier = Modifier.fillMaxWidth(), variant = OhdButtonVariant.Secondary)
            OhdSectionHeader(title = "OTHER SOURCES")
            OhdListItem(primary = "Health Connect", secondary = "Import from other health apps", trailing = "›", onClick = onOpenHealthConnect)
            OhdDivider()
            OhdListItem(primary = "Import a file", secondary = "CSV, JSONL or an ECG export", trailing = "›", onClick = onOpenImport)
        }
    }
}
