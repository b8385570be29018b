/*
 * Offers two exports and lists the files the store has written. The JSONL path asks the system for
 * a new document and passes its URI, a running count, the busy flag and the result text to
 * runJsonlExport. The whole-store path calls StorageRepository.exportAll on IO and reports the
 * location or the error. One shared working flag disables both buttons while either runs. Only the
 * whole-store path bumps the refresh counter that reloads the list.
 */
package com.velnomex.connect.ui.screens.export

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.velnomex.connect.data.ExportRecord
import com.velnomex.connect.data.StorageRepository
import com.velnomex.connect.ui.components.OhdButton
import com.velnomex.connect.ui.components.OhdButtonVariant
import com.velnomex.connect.ui.components.OhdCard
import com.velnomex.connect.ui.components.OhdSectionHeader
import com.velnomex.connect.ui.screens.ExportRecordContent
import com.velnomex.connect.ui.screens.runJsonlExport
import com.velnomex.connect.ui.theme.OhdColors
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Export: every event as JSONL into a document the user picks, or the whole store as a file under
 * `exports/`; the files written so far are listed below.
 */
@Composable
fun ExportPlaceholderScreen() {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val jsonlWritten = remember { mutableLongStateOf(0L) }
    val working = remember { mutableStateOf(false) }
    val lastResult = remember { mutableStateOf<String?>(null) }
    val refresh = remember { mutableIntStateOf(0) }
    val exports = remember { mutableStateOf<List<ExportRecord>>(emptyList()) }
    // Re-runs whenever refresh changes, and once on entry. A failed listing shows as an empty
    // list, which also hides the Exports header.
    LaunchedEffect(refresh.intValue) {
        exports.value = withContext(Dispatchers.IO) { StorageRepository.listExports() }.getOrDefault(emptyList())
    }
    val pick = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("application/x-ndjson")) { uri ->
        if (uri == null) return@rememberLauncherForActivityResult
        working.value = true
        // The count is reset so the label counts this run from 0 rather than continuing from the
        // last total.
        jsonlWritten.longValue = 0L
        // working is set before the launch so both buttons disable at once, before runJsonlExport
        // begins.
        scope.launch { runJsonlExport(context, uri, jsonlWritten, working, lastResult) }
    }
    Column(Modifier.verticalScroll(rememberScrollState()).padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        // The suggested name carries the current time in milliseconds, so each export proposes a
        // different file name. The label shows the running count while working is set.
        OhdButton(
            label = if (working.value) "Exporting… ${jsonlWritten.longValue}" else "Export events as JSONL",
            onClick = { pick.launch("ohd-events-${System.currentTimeMillis()}.jsonl") },
            modifier = Modifier.fillMaxWidth(),
            enabled = !working.value,
        )
        OhdButton(
            label = "Export the whole store",
            onClick = {
                working.value = true
                scope.launch {
                    val r = withContext(Dispatchers.IO) { StorageRepository.exportAll() }
                    working.value = false
                    // fold turns the Result into one line: the value on success, the exception's
                    // message on failure.
                    lastResult.value = r.fold({ "Exported to $it" }, { "Export failed: ${it.message}" })
                    // Bumped after the result is reported, so the LaunchedEffect reloads the list
                    // and the new file appears in it.
                    refresh.intValue++
                }
            },
            modifier = Modifier.fillMaxWidth(),
            variant = OhdButtonVariant.Secondary,
            enabled = !working.value,
        )
        lastResult.value?.let { Text(it, color = OhdColors.InkSoft) }
        if (exports.value.isNotEmpty()) OhdSectionHeader(title = "Exports")
        exports.value.forEach { record -> OhdCard { ExportRecordContent(record) } }
    }
}
