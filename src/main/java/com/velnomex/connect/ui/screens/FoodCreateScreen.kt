/*
 * Collects a custom food's name, barcode, per-100 g macros, servings and packaging as raw text. On
 * Save it builds a FoodItem and hands it to saveFoodCoroutine on the IO dispatcher. Every field is
 * kept as typed in remembered state and is parsed only when the item is built, so half-typed
 * numbers never block editing. Save is enabled only with a non-blank name and an energy value that
 * parses. The submitting flag disables Save while a save is under way.
 */
package com.velnomex.connect.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.velnomex.connect.ui.components.OhdButton
import com.velnomex.connect.ui.components.OhdInput
import com.velnomex.connect.ui.components.OhdSectionHeader
import com.velnomex.connect.ui.components.OhdToggle
import com.velnomex.connect.ui.components.OhdTopBar
import com.velnomex.connect.ui.theme.OhdBody
import com.velnomex.connect.ui.theme.OhdColors
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Accepts a comma decimal and surrounding spaces: " 12,5 " gives 12.5; blank or other text gives
 * null.
 */
private fun String.num(): Double? = replace(',', '.').trim().toDoubleOrNull()

/** A custom food: name, barcode, macros per 100 g, servings and packaging; saved to [com.velnomex.connect.data.CustomFoodStore]. */
@Composable
fun FoodCreateScreen(
    initialName: String?,
    onBack: () -> Unit,
    onSummary: (String) -> Unit,
    onMessage: (String) -> Unit,
    contentPadding: PaddingValues,
) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val name = remember { mutableStateOf(initialName.orEmpty()) }
    val barcode = remember { mutableStateOf("") }
    // Energy, protein, carbs, fat per 100 g, as typed.
    val macros = remember { mutableStateListOf("", "", "", "") }
    // Each draft holds a serving's label and grams as typed strings.
    val servings = remember { mutableStateListOf<ServingDraft>() }
    val material = remember { mutableStateOf("") }
    val format = remember { mutableStateOf("") }
    // Null means not stated; the toggle draws null as off, and the first touch sets true or false.
    val recyclable = remember { mutableStateOf<Boolean?>(null) }
    val recycledPct = remember { mutableStateOf("") }
    val notes = remember { mutableStateOf("") }
    val submitting = remember { mutableStateOf(false) }
    // Re-read from the energy field on every recomposition; it gates the Save button and fills
    // kcalPer100g.
    val kcal = macros[0].num()

    Column(Modifier.fillMaxSize().background(OhdColors.Bg).padding(contentPadding)) {
        OhdTopBar(title = "New food", onBack = onBack)
        Column(
            Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            OhdInput(name.value, { name.value = it }, label = "Name")
            OhdInput(barcode.value, { barcode.value = it }, label = "Barcode", keyboardType = KeyboardType.Number)
            OhdSectionHeader(title = "Per 100 g")
            listOf("Energy (kcal)", "Protein (g)", "Carbohydrates (g)", "Fat (g)").forEachIndexed { i, label ->
                OhdInput(macros[i], { macros[i] = it }, label = label, keyboardType = KeyboardType.Decimal)
            }
            // The add action appends an empty draft row.
            OhdSectionHeader(title = "Servings", onAdd = { servings.add(ServingDraft("", "")) })
            servings.forEachIndexed { i, s ->
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Writing a copy back at index i, rather than changing s, is what makes the
                    // state list recompose.
                    Column(Modifier.weight(1f)) { OhdInput(s.label, { servings[i] = s.copy(label = it) }, label = "Serving") }
                    Column(Modifier.weight(1f)) {
                        OhdInput(s.grams, { servings[i] = s.copy(grams = it) }, label = "Grams", keyboardType = KeyboardType.Decimal)
                    }
                }
            }
            OhdSectionHeader(title = "Packaging")
            OhdInput(material.value, { material.value = it }, label = "Material")
            OhdInput(format.value, { format.value = it }, label = "Format")
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("Recyclable", Modifier.weight(1f), color = OhdColors.Ink, fontSize = 14.sp, fontFamily = OhdBody)
                OhdToggle(recyclable.value == true) { recyclable.value = it }
            }
            // Parsed with toIntOrNull on Save, so a value such as 12.5 is stored as no figure.
            OhdInput(recycledPct.value, { recycledPct.value = it }, label = "Recycled content (%)", keyboardType = KeyboardType.Number)
            OhdInput(notes.value, { notes.value = it }, label = "Notes")
            OhdButton(
                "Save",
                {
                    val trimmedName = name.value.trim()
                    // Blank text fields become null, and recyclable passes through as set.
                    val packaging = Packaging(
                        material.value.trim().ifEmpty { null }, format.value.trim().ifEmpty { null }, recyclable.value,
                        recycledPct.value.trim().toIntOrNull(), notes.value.trim().ifEmpty { null },
                    )
                    // Protein, carbs and fat that don't parse are stored as 0.0, and packaging is
                    // kept only when its isBlank() is false. Serving drafts whose grams don't
                    // parse are dropped, and a blank serving label is named from its grams: 150
                    // becomes "150 g" and 12.5 becomes "12.5 g".
                    val item = FoodItem(
                        name = trimmedName,
                        barcode = barcode.value.trim().ifEmpty { null },
                        kcalPer100g = kcal ?: 0.0,
                        proteinPer100g = macros[1].num() ?: 0.0,
                        carbsPer100g = macros[2].num() ?: 0.0,
                        fatPer100g = macros[3].num() ?: 0.0,
                        servings = servings.mapNotNull { s -> s.grams.num()?.let { s.label.trim().ifEmpty { "${formatGrams(it)} g" } to it } },
                        packaging = packaging.takeIf { !it.isBlank() },
                    )
                    // Set before the launch, so the button disables on this same click;
                    // saveFoodCoroutine is handed the flag along with the callbacks.
                    submitting.value = true
                    scope.launch(Dispatchers.IO) {
                        saveFoodCoroutine(ctx, item, submitting, onSummary, trimmedName, onBack, onMessage)
                    }
                },
                Modifier.fillMaxWidth().padding(vertical = 8.dp),
                enabled = !submitting.value && name.value.isNotBlank() && kcal != null,
            )
        }
    }
}
