/*
 * Edits the nutrition profile and the hand-set daily goals, read once from NutritionGoalsStore
 * into editable text state. Fields keep the raw strings the user types, and num parses them
 * leniently. The valid flag gates the Save button. On click, Save builds NutritionProfile and
 * NutritionOverrides from the parsed values and hands them to saveNutritionGoals on
 * Dispatchers.IO. The submitting flag disables Save from the click onward and is passed along with
 * the save.
 */
package com.velnomex.connect.ui.screens.settings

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
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.velnomex.connect.data.NutritionGoalsStore
import com.velnomex.connect.data.NutritionOverrides
import com.velnomex.connect.data.NutritionProfile
import com.velnomex.connect.data.Sex
import com.velnomex.connect.ui.components.OhdButton
import com.velnomex.connect.ui.components.OhdInput
import com.velnomex.connect.ui.components.OhdSectionHeader
import com.velnomex.connect.ui.components.OhdTopBar
import com.velnomex.connect.ui.theme.OhdColors
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Drops the trailing ".0" from whole values, so 70.0 gives "70" while 1.55 gives "1.55". Prefilled
 * fields then read as a person would type them.
 */
private fun Double.plain(): String = if (this % 1.0 == 0.0) toLong().toString() else toString()

/**
 * Nutrition goals: the profile the daily energy goal is worked out from, and goals set by hand
 * (left blank, the worked-out goal stays). The Food screen's rings measure against them.
 */
@Composable
fun NutritionGoalsScreen(
    contentPadding: PaddingValues,
    onBack: () -> Unit,
    snackbar: (String) -> Unit,
) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // Both reads happen once, while the screen stays composed, because remember has no keys.
    val profile = remember { NutritionGoalsStore.profile(ctx) }
    val saved = remember { NutritionGoalsStore.overrides(ctx) }
    val sex = remember { mutableStateOf(profile.sex) }
    // Age, weight, height, activity factor, as typed.
    val body = remember {
        // The order is fixed as age, weight, height, then activity factor. The label list and the
        // indices used by Save rely on this order.
        mutableStateListOf(profile.ageYears.toString(), profile.weightKg.plain(), profile.heightCm.plain(), profile.activityFactor.plain())
    }
    // Energy, protein, carbohydrates, fat set by hand.
    val manual = remember {
        // Null overrides become empty strings, so a blank field means no hand-set goal. The values
        // are spread into a state list so that each entry is observed on its own.
        mutableStateListOf(*listOf(saved.kcal, saved.proteinG, saved.carbsG, saved.fatG).map { it?.plain().orEmpty() }.toTypedArray())
    }
    val submitting = remember { mutableStateOf(false) }
    // Accepts a comma as the decimal separator, so " 72,5 " becomes 72.5. Anything unparsable
    // gives null.
    fun num(s: String) = s.replace(',', '.').trim().toDoubleOrNull()
    // Every profile field must parse to a number above zero, and each manual field must be blank
    // or parse (negatives pass). For example, age "0" or weight "abc" disables Save, while a blank
    // protein field does not.
    val valid = body.all { num(it)?.let { v -> v > 0 } == true } && manual.all { it.isBlank() || num(it) != null }

    Column(Modifier.fillMaxSize().background(OhdColors.Bg).padding(contentPadding)) {
        OhdTopBar(title = "Nutrition goals", onBack = onBack)
        Column(
            Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            OhdSectionHeader(title = "Profile")
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // One chip per Sex entry; picking one changes only local state until Save.
                Sex.entries.forEach { s -> FilterChip(selected = sex.value == s, onClick = { sex.value = s }, label = { Text(s.name) }) }
            }
            listOf("Age (years)", "Weight (kg)", "Height (cm)", "Activity factor (1.2–1.9)").forEachIndexed { i, label ->
                OhdInput(body[i], { body[i] = it }, label = label, keyboardType = KeyboardType.Decimal)
            }
            OhdSectionHeader(title = "Daily goals set by hand")
            listOf("Energy (kcal)", "Protein (g)", "Carbohydrates (g)", "Fat (g)").forEachIndexed { i, label ->
                OhdInput(manual[i], { manual[i] = it }, label = label, keyboardType = KeyboardType.Decimal)
            }
            OhdButton(
                "Save",
                {
                    submitting.value = true
                    // The !! operators hold because Save is enabled only while valid is true,
                    // which means every body field parsed positive. Age is truncated, so "34.9"
                    // becomes 34.
                    val toPersist = NutritionProfile(sex.value, num(body[0])!!.toInt(), num(body[1])!!, num(body[2])!!, num(body[3])!!)
                    // A blank manual field gives null through num, which leaves that goal to the
                    // worked-out value.
                    val overrides = NutritionOverrides(num(manual[0]), num(manual[1]), num(manual[2]), num(manual[3]))
                    // The write runs off the main thread. The snackbar, onBack and submitting are
                    // passed along for the save to report to and update.
                    scope.launch(Dispatchers.IO) { saveNutritionGoals(ctx, toPersist, overrides, snackbar, onBack, submitting) }
                },
                Modifier.fillMaxWidth().padding(vertical = 8.dp),
                enabled = valid && !submitting.value,
            )
        }
    }
}
