/*
 * Searches knownFoods by name or barcode as the query changes and lists every match with its
 * energy per 100 g. The trimmed query is both the key that reloads the results on IO and the text
 * passed on when the user chooses to create a new food. A tapped result goes to onFoodSelected.
 */
package com.velnomex.connect.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.velnomex.connect.ui.components.OhdButton
import com.velnomex.connect.ui.components.OhdButtonVariant
import com.velnomex.connect.ui.components.OhdInput
import com.velnomex.connect.ui.components.OhdListItem
import com.velnomex.connect.ui.components.OhdTopBar
import com.velnomex.connect.ui.components.OhdValueRow
import com.velnomex.connect.ui.components.TopBarAction
import com.velnomex.connect.ui.icons.OhdIcons
import com.velnomex.connect.ui.theme.OhdColors
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Search the foods the app knows (the custom ones and those logged before) by name or barcode;
 * a food with no match can be created under the typed name.
 */
@Composable
fun FoodSearchScreen(
    initialQuery: String,
    onBack: () -> Unit,
    onClose: () -> Unit,
    onFoodSelected: (FoodItem) -> Unit,
    onCreateNewPrefilled: (String) -> Unit,
    contentPadding: PaddingValues,
) {
    val ctx = LocalContext.current
    val query = remember { mutableStateOf(initialQuery) }
    // Trimming keeps surrounding spaces out of the match, the reload key and the prefilled name.
    val q = query.value.trim()
    // produceState restarts its loader whenever q changes, and the old list stays visible until
    // the new one is assigned. The food list is fetched again from knownFoods on every change.
    val results by produceState(emptyList<FoodItem>(), q) {
        value = withContext(Dispatchers.IO) {
            // A food matches on an exact barcode or a case-insensitive name substring. An empty q
            // matches every name, since contains("") is true, so all known foods are listed.
            knownFoods(ctx).filter { it.barcode == q || it.name.contains(q, ignoreCase = true) }
        }
    }
    Column(Modifier.fillMaxSize().background(OhdColors.Bg).padding(contentPadding)) {
        OhdTopBar(title = "Find food", onBack = onBack, action = TopBarAction("Close", onClose))
        Column(Modifier.padding(16.dp)) {
            OhdInput(query.value, { query.value = it }, placeholder = "Name or barcode")
        }
        Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
            // Also shown before the first load finishes, because the state starts as an empty
            // list.
            if (results.isEmpty()) OhdListItem(primary = "No food found", secondary = if (q.isEmpty()) null else "for \"$q\"")
            results.forEach { food ->
                OhdValueRow(
                    label = food.name,
                    value = "${food.kcalPer100g.toInt()} kcal",
                    meta = "per 100 g",
                    hint = food.barcode,
                    iconVec = OhdIcons.utensils,
                    iconBg = OhdColors.FormOrange,
                    onClick = { onFoodSelected(food) },
                )
            }
            // Always offered, even when there are matches; an empty q gives the generic label and
            // passes "".
            OhdButton(
                if (q.isEmpty()) "Create a food" else "Create \"$q\"",
                { onCreateNewPrefilled(q) },
                Modifier.fillMaxWidth().padding(16.dp),
                OhdButtonVariant.Ghost,
            )
        }
    }
}
