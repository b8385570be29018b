package com.velnomex.connect.ui.screens

import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.velnomex.connect.data.StorageRepository
import com.velnomex.connect.ui.components.OhdSectionHeader
import com.velnomex.connect.ui.components.OhdTopBar
import com.velnomex.connect.ui.components.OhdValueRow
import com.velnomex.connect.ui.icons.OhdIcons
import com.velnomex.connect.ui.screens._shared.AddOnHandDialog
import com.velnomex.connect.ui.theme.OhdBody
import com.velnomex.connect.ui.theme.OhdColors
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * The medications ever started (one row per name, newest first, with the latest logged dose and
 * how often it was logged). Picking one adds it to what is on hand through [AddOnHandDialog], then
 * [onAdd] gets it. A custom medication is made in [CustomMedicationSheet].
 */
@Composable
internal fun MedicationLibraryScreen(
    onBack: () -> Unit,
    onAdd: (Regimen) -> Unit,
    contentPadding: PaddingValues,
) {
    val scope = rememberCoroutineScope()
    val ctx = LocalContext.current
    var entries by remember { mutableStateOf(emptyList<Pair<Regimen, Triple<String, String, String>?>>()) }
    var picked by remember { mutableStateOf<Pair<Regimen, Triple<String, String, String>?>?>(null) }
    var custom by remember { mutableStateOf(false) }

    LaunchedEffect(Unit) {
        entries = withContext(Dispatchers.IO) { loadLibrary().map { it to latestDose(it.name) } }
    }

    Column(Modifier.fillMaxSize().background(OhdColors.Bg).padding(contentPadding)) {
        OhdTopBar(title = "Medication library", onBack = onBack)
        Column(Modifier.weight(1f).verticalScroll(rememberScrollState())) {
            OhdSectionHeader("Custom medication", onAdd = { custom = true }, action = "+ New")
            OhdSectionHeader("Your medications")
            if (entries.isEmpty()) {
                Text("No medication recorded yet.", color = OhdColors.Muted, fontFamily = OhdBody, fontSize = 13.sp,
                    modifier = Modifier.padding(horizontal = 16.dp, vertical = 6.dp))
            }
            for (e in entries) {
                val (r, latest) = e
                OhdValueRow(
                    label = r.name,
                    value = latest?.let { listOf(it.first, it.second).joinToString(" ").trim() },
                    meta = latest?.third,
                    iconVec = OhdIcons.Pill, iconBg = OhdColors.FormPurple,
                    onClick = { picked = e },
                )
            }
        }
    }

    picked?.let { (r, latest) ->
        AddOnHandDialog(
            name = r.name,
            dose = latest?.first?.ifEmpty { null } ?: r.doseValue?.fmtDose().orEmpty(),
            unit = latest?.second?.ifEmpty { null } ?: r.doseUnit.orEmpty(),
            onDismiss = { picked = null },
            onAdd = { dose, unit ->
                picked = null
                scope.launch(Dispatchers.IO) {
                    val input = JSONObject().put("name", r.name).put("on_hand", true).put("quick", false)
                    dose.toDoubleOrNull()?.let { input.put("dose_value", it) }
                    if (unit.isNotBlank()) input.put("dose_unit", unit)
                    val res = StorageRepository.executeToolJson("start_medication_regimen", input.toString())
                    withContext(Dispatchers.Main) {
                        if (res.isSuccess) onAdd(r) else Toast.makeText(ctx, "Couldn't add ${r.name}", Toast.LENGTH_SHORT).show()
                    }
                }
            },
        )
    }
    if (custom) CustomMedicationSheet(onDismiss = { custom = false }, onSaved = onBack)
}

/** Every medication ever started, one per name (case-insensitive), newest first. */
private fun loadLibrary(): List<Regimen> = runCatching {
    val raw = StorageRepository.executeToolJson("query_events", JSONObject().put("event_type", "medication.regimen_started").toString())
    val arr = JSONObject(raw.getOrThrow()).getJSONArray("events")
    (0 until arr.length()).map { arr.getJSONObject(it) }
        .map { regimenOf(it.getJSONObject("channels"), it.getString("ulid")) }
        .distinctBy { it.name.lowercase() }
}.getOrDefault(emptyList())
