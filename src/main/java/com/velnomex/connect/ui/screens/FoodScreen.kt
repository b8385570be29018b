/*
 * Shows today's nutrition totals against the stored goals, the foods still in progress and today's
 * entries. One LaunchedEffect keyed on a refresh counter reloads all of this on the IO dispatcher.
 * Finish and delete also run on IO and receive that counter, so they can trigger a reload. A
 * scanned barcode is trimmed and passed to onSearchBarcode. Holding an entry opens a confirmation
 * dialog before deleteFoodEvents runs.
 */
package com.velnomex.connect.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.velnomex.connect.data.NutritionGoalsStore
import com.velnomex.connect.data.OhdEvent
import com.velnomex.connect.ui.components.OhdButton
import com.velnomex.connect.ui.components.OhdButtonVariant
import com.velnomex.connect.ui.components.OhdListItem
import com.velnomex.connect.ui.components.OhdSectionHeader
import com.velnomex.connect.ui.components.OhdTopBar
import com.velnomex.connect.ui.components.OhdValueRow
import com.velnomex.connect.ui.components.QrScanSheet
import com.velnomex.connect.ui.components.WidgetView
import com.velnomex.connect.ui.icons.OhdIcons
import com.velnomex.connect.ui.theme.OhdColors
import java.text.DateFormat
import java.util.Date
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * Matched by index with NUTRITION_EVENT_TYPES and with the goals list, so the order of all three
 * must agree.
 */
private val NUTRITION_LABELS = listOf("Energy" to "kcal", "Protein" to "g", "Carbs" to "g", "Fat" to "g")

/**
 * Food: today's nutrition against the goals (rings and totals), the foods in progress with a way
 * to finish each, and today's entries; tap one to edit it, hold it to remove it.
 */
@Composable
fun FoodScreen(
    onBack: () -> Unit,
    onSearchBarcode: (String) -> Unit,
    onSearchName: () -> Unit,
    onNavigateToEdit: (String) -> Unit,
    showToast: (String) -> Unit,
    contentPadding: PaddingValues,
) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // Changing this value relaunches the loading effect below.
    val refreshTick = remember { mutableStateOf(0) }
    val todaysNutrition = remember { mutableStateOf(emptyList<OhdEvent>()) }
    val inProgress = remember { mutableStateOf(emptyList<InProgressFood>()) }
    val todaysFoods = remember { mutableStateOf(emptyList<FoodEntry>()) }
    val rings = remember { mutableStateOf(emptyList<Triple<String, Double, Double>>()) }
    val ringsSvg = remember { mutableStateOf("") }
    val scanning = remember { mutableStateOf(false) }
    val removing = remember { mutableStateOf<FoodEntry?>(null) }
    // Runs on first composition, and again, cancelling any run still in progress, each time
    // refreshTick changes.
    LaunchedEffect(refreshTick.value) {
        withContext(Dispatchers.IO) {
            // Fills the three lists first, because the ring totals below read todaysNutrition.
            refreshFoodScreenData(todaysNutrition, inProgress, todaysFoods)
            val goals = NutritionGoalsStore.goals(ctx).asList()
            // For each nutrition type, sums valueReal over today's events of that type, counting
            // null as 0, and pairs the sum with the goal at the same index. Two energy events of
            // 300 and 450 against a goal of 2000 give ("Energy", 750.0, 2000.0).
            rings.value = NUTRITION_EVENT_TYPES.mapIndexed { i, type ->
                Triple(NUTRITION_LABELS[i].first, todaysNutrition.value.filter { it.eventType == type }.sumOf { it.valueReal() ?: 0.0 }, goals[i])
            }
            // Builds a "nutrition_rings" spec with one label/value/goal object per nutrient and
            // renders it to SVG text for WidgetView.
            val values = JSONArray(rings.value.map { (label, v, goal) -> JSONObject().put("label", label).put("value", v).put("goal", goal) })
            ringsSvg.value = foodNutritionRingsSvg(JSONObject().put("kind", "nutrition_rings").put("title", "Today").put("values", values).toString())
        }
    }

    Column(Modifier.fillMaxSize().background(OhdColors.Bg).padding(contentPadding)) {
        OhdTopBar(title = "Food", onBack = onBack)
        Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
            Row(Modifier.padding(16.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                OhdButton("Search foods", onSearchName, Modifier.weight(1f))
                OhdButton("Scan barcode", { scanning.value = true }, Modifier.weight(1f), OhdButtonVariant.Ghost)
            }
            OhdSectionHeader(title = "Today")
            // The widget is hidden until the SVG text is non-blank, which includes the time before
            // the first load finishes.
            if (ringsSvg.value.isNotBlank()) WidgetView(ringsSvg.value, Modifier.fillMaxWidth().height(160.dp).padding(horizontal = 16.dp))
            // Both numbers are truncated by toInt, so 749.8 kcal of a 2000 goal reads "749 / 2000
            // kcal".
            rings.value.forEachIndexed { i, (label, v, goal) ->
                OhdListItem(primary = label, trailing = "${v.toInt()} / ${goal.toInt()} ${NUTRITION_LABELS[i].second}")
            }
            if (inProgress.value.isNotEmpty()) OhdSectionHeader(title = "In progress")
            inProgress.value.forEach { entry ->
                Row(Modifier.padding(end = 16.dp)) {
                    Column(Modifier.weight(1f)) {
                        // The gram suffix appears only when the entry has a known amount.
                        OhdListItem(primary = entry.name, secondary = "started ${time(entry.startedAtMs)}" + (entry.grams?.let { " · ${formatGrams(it)} g" } ?: ""))
                    }
                    // refreshTick is handed to finishFoodEntry so it can trigger a reload.
                    OhdButton("Finish", { scope.launch(Dispatchers.IO) { finishFoodEntry(entry, showToast, refreshTick) } })
                }
            }
            OhdSectionHeader(title = "Eaten today")
            // The placeholder row also shows before the first load completes, since the list
            // starts empty.
            if (todaysFoods.value.isEmpty()) OhdListItem(primary = "Nothing logged yet")
            // A tap opens the editor for the entry's ulid. A long press stores the entry in
            // removing, which shows the dialog below.
            todaysFoods.value.forEach { entry ->
                OhdValueRow(
                    label = entry.name,
                    value = entry.kcal?.let { "$it kcal" },
                    hint = listOfNotNull(entry.grams?.let { "${formatGrams(it)} g" }, time(entry.timestampMs)).joinToString(" · "),
                    iconVec = OhdIcons.utensils,
                    iconBg = OhdColors.FormOrange,
                    onClick = { onNavigateToEdit(entry.ulid) },
                    onLongClick = { removing.value = entry },
                )
            }
        }
    }
    // Both closing the sheet and reading a code clear the flag; the code is trimmed before the
    // search.
    if (scanning.value) {
        QrScanSheet("Scan a barcode", "The food's barcode is looked up among the foods you know.", { scanning.value = false }) { code ->
            scanning.value = false
            onSearchBarcode(code.trim())
        }
    }
    // Shown while removing is non-null. Confirm clears it first, so the dialog closes before
    // deletion runs on IO.
    removing.value?.let { entry ->
        AlertDialog(
            onDismissRequest = { removing.value = null },
            title = { Text("Remove ${entry.name}?") },
            confirmButton = {
                TextButton({
                    removing.value = null
                    scope.launch(Dispatchers.IO) { deleteFoodEvents(entry, showToast, entry.name, refreshTick) }
                }) { Text("Remove") }
            },
            dismissButton = { TextButton({ removing.value = null }) { Text("Cancel") } },
        )
    }
}

/**
 * Short time of day in the device's default locale.
 */
private fun time(ms: Long): String = DateFormat.getTimeInstance(DateFormat.SHORT).format(Date(ms))
