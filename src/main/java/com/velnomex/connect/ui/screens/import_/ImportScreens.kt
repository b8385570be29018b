/*
 * Lists the three importable formats and builds one screen per format on the shared
 * ImportFileScreen. Each screen differs only in its title, hint and the StorageRepository reader
 * it passes as read. ImportFileScreen opens the system document picker, resets the count and sets
 * the busy flag. It then hands the URI, count, flag, result text and reader to runImport in a
 * coroutine. While busy, its button shows the running count and is disabled.
 */
package com.velnomex.connect.ui.screens.import_

import android.content.Context
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.velnomex.connect.data.StorageRepository
import com.velnomex.connect.ui.components.OhdButton
import com.velnomex.connect.ui.components.OhdDivider
import com.velnomex.connect.ui.components.OhdListItem
import com.velnomex.connect.ui.components.OhdTopBar
import com.velnomex.connect.ui.screens.runImport
import com.velnomex.connect.ui.theme.OhdBody
import com.velnomex.connect.ui.theme.OhdColors
import kotlinx.coroutines.launch

/** Sources ▸ Import: the kinds of file the app reads. */
@Composable
fun ImportChooserScreen(
    onBack: () -> Unit,
    onSamsungEcg: () -> Unit,
    onCsv: () -> Unit,
    onJsonl: () -> Unit,
    contentPadding: PaddingValues,
) {
    Column(Modifier.fillMaxSize().background(OhdColors.Bg).padding(contentPadding)) {
        OhdTopBar(title = "Import", onBack = onBack)
        // Each row only calls its callback; which screen opens is up to the caller.
        OhdListItem(primary = "Samsung ECG", secondary = "A recording exported by the watch's ECG app (CSV)", onClick = onSamsungEcg)
        OhdDivider()
        OhdListItem(primary = "CSV", secondary = "Readings with time, type and value columns", onClick = onCsv)
        OhdDivider()
        OhdListItem(primary = "JSONL", secondary = "An export of this app", onClick = onJsonl)
    }
}

/**
 * importEvents, importCsv and importSamsungEcg must each match read's type: (Context, Uri,
 * MutableLongState) returning Result of ImportResult. The count state is what lets the button show
 * progress.
 */
@Composable
fun ImportJsonlScreen(contentPadding: PaddingValues, onBack: () -> Unit) =
    ImportFileScreen("Import JSONL", "Pick a JSONL export of this app; every event in it is added.", StorageRepository::importEvents, contentPadding, onBack)

@Composable
fun ImportCsvScreen(contentPadding: PaddingValues, onBack: () -> Unit) =
    ImportFileScreen(
        "Import CSV", "Pick a CSV file whose header row names the time, type and value columns; each row is added as a reading.",
        StorageRepository::importCsv, contentPadding, onBack,
    )

@Composable
fun ImportSamsungEcgScreen(contentPadding: PaddingValues, onBack: () -> Unit) =
    ImportFileScreen(
        "Import Samsung ECG", "Pick a recording exported by the watch's ECG app; it is added as one ECG with its samples.",
        StorageRepository::importSamsungEcg, contentPadding, onBack,
    )

/** Picks a document, reads it with [read] and shows the running count, then the summary line. */
@Composable
private fun ImportFileScreen(
    title: String,
    hint: String,
    read: (Context, Uri, MutableLongState) -> Result<StorageRepository.ImportResult>,
    contentPadding: PaddingValues,
    onBack: () -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val written = remember { mutableLongStateOf(0L) }
    val working = remember { mutableStateOf(false) }
    val lastResult = remember { mutableStateOf<String?>(null) }
    val pick = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri == null) return@rememberLauncherForActivityResult
        working.value = true
        // Reset so the label counts this import from 0, not from the previous total.
        written.longValue = 0L
        // working is set before the launch, so the button is disabled even before runImport
        // starts.
        scope.launch { runImport(context, uri, written, working, lastResult, read) }
    }
    Column(Modifier.fillMaxSize().background(OhdColors.Bg).padding(contentPadding)) {
        OhdTopBar(title = title, onBack = onBack)
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Text(hint, fontFamily = OhdBody, fontSize = 14.sp, color = OhdColors.InkSoft)
            OhdButton(
                label = if (working.value) "Importing… ${written.longValue}" else "Choose file",
                onClick = { pick.launch(arrayOf("*/*")) },
                modifier = Modifier.fillMaxWidth(),
                enabled = !working.value,
            )
            // Null until runImport sets it, so nothing shows before the first import from this
            // screen.
            lastResult.value?.let { Text(it, fontFamily = OhdBody, fontSize = 14.sp, color = OhdColors.Ink) }
        }
    }
}
