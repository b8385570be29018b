/*
 * Shows one food with an editable amount in grams, the macros for that amount, and two actions
 * that pass the food, amount and macros to submitFoodLogging or startFoodLogging on an IO
 * coroutine. The amount is kept as raw text and parsed again on every recomposition, so the chips,
 * the nutrition rows and the buttons always follow what is typed. A single submitting flag is set
 * before either action launches and is handed to the called function. While it is true, both
 * buttons stay disabled.
 */
package com.velnomex.connect.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.velnomex.connect.ui.components.OhdButton
import com.velnomex.connect.ui.components.OhdButtonVariant
import com.velnomex.connect.ui.components.OhdInput
import com.velnomex.connect.ui.components.OhdListItem
import com.velnomex.connect.ui.components.OhdSectionHeader
import com.velnomex.connect.ui.components.OhdTopBar
import com.velnomex.connect.ui.theme.OhdColors
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/** One food: pick an amount (grams or a serving), see its macros, and log it as eaten or start eating it. */
@Composable
fun FoodDetailScreen(
    food: FoodItem,
    onBack: () -> Unit,
    onSummary: (String) -> Unit,
    onMessage: (String) -> Unit,
    contentPadding: PaddingValues,
) {
    val scope = rememberCoroutineScope()
    // The field starts at the first serving's grams, or at 100 g when the food lists no servings.
    val grams = remember { mutableStateOf(formatGrams(food.servings.firstOrNull()?.second ?: 100.0)) }
    val submitting = remember { mutableStateOf(false) }
    // A comma counts as a decimal point, so "12,5" parses to 12.5. Blank, unparsable, zero or
    // negative text gives null, which disables both buttons.
    val g = grams.value.replace(',', '.').trim().toDoubleOrNull()?.takeIf { it > 0 }
    // With no valid amount the macros are computed for 0 g, so the nutrition list still renders.
    val macros = food.macrosFor(g ?: 0.0)

    Column(Modifier.fillMaxSize().background(OhdColors.Bg).padding(contentPadding)) {
        OhdTopBar(title = food.name, onBack = onBack)
        Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
            OhdSectionHeader(title = "Amount")
            Column(Modifier.padding(horizontal = 16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                OhdInput(grams.value, { grams.value = it }, label = "Grams", keyboardType = KeyboardType.Decimal)
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // A chip is shown as selected only when the parsed amount equals its grams
                    // exactly; typing "150" selects a 150 g serving.
                    food.servings.forEach { (label, sg) ->
                        FilterChip(selected = g == sg, onClick = { grams.value = formatGrams(sg) }, label = { Text(label) })
                    }
                }
            }
            OhdSectionHeader(title = "Nutrition")
            OhdListItem(primary = "Energy", trailing = "${macros.kcal} kcal")
            OhdListItem(primary = "Protein", trailing = "${formatGrams(macros.proteinG)} g")
            OhdListItem(primary = "Carbohydrates", trailing = "${formatGrams(macros.carbsG)} g")
            OhdListItem(primary = "Fat", trailing = "${formatGrams(macros.fatG)} g")
            Row(Modifier.padding(16.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                OhdButton(
                    "Log",
                    {
                        // The flag is set on the main thread before the launch, so the next
                        // recomposition disables both buttons.
                        submitting.value = true
                        // g!! holds because the button is enabled only while g is non-null; macros
                        // belong to the same recomposition as g.
                        scope.launch(Dispatchers.IO) { submitFoodLogging(food, g!!, macros, onSummary, onMessage, submitting) }
                    },
                    Modifier.weight(1f),
                    enabled = g != null && !submitting.value,
                )
                OhdButton(
                    "Start eating",
                    {
                        submitting.value = true
                        scope.launch(Dispatchers.IO) {
                            // Each start gets a new random UUID string.
                            startFoodLogging(food, g!!, macros, UUID.randomUUID().toString(), onSummary, onMessage, submitting)
                        }
                    },
                    Modifier.weight(1f),
                    OhdButtonVariant.Ghost,
                    enabled = g != null && !submitting.value,
                )
            }
        }
    }
}
