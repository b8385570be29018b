/*
 * Builds the Settings tab and the frame its sub-screens share. The hub lists every
 * SettingsDestination and reports the tapped one through onOpen. Labels come from splitting the
 * enum name wherever a lowercase letter meets an uppercase one. SettingsPage gives a sub-screen a
 * top bar with back, followed by a scrolling column for its content.
 */
package com.velnomex.connect.ui.screens.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.velnomex.connect.ui.components.OhdDivider
import com.velnomex.connect.ui.components.OhdListItem
import com.velnomex.connect.ui.components.OhdTopBar
import com.velnomex.connect.ui.theme.OhdBody
import com.velnomex.connect.ui.theme.OhdColors

/** The Settings tab: one entry per [SettingsDestination], in its declaration order. */
@Composable
fun SettingsHubScreen(
    contentPadding: PaddingValues,
    onOpen: (SettingsDestination) -> Unit,
) {
    // Padding is applied before verticalScroll, so the insets stay fixed while the list scrolls
    // inside them.
    Column(Modifier.fillMaxSize().background(OhdColors.Bg).padding(contentPadding).verticalScroll(rememberScrollState())) {
        Text("Settings", Modifier.padding(16.dp), fontFamily = OhdBody, fontWeight = FontWeight.W600, fontSize = 22.sp, color = OhdColors.Ink)
        // Adding an enum entry adds a row here with no other change. Its label comes from the
        // entry's name.
        SettingsDestination.entries.forEach { d ->
            OhdListItem(primary = d.label(), onClick = { onOpen(d) })
            OhdDivider()
        }
    }
}

/** "NutritionGoals" → "Nutrition Goals". */
private fun SettingsDestination.label(): String = name.replace(Regex("(?<=[a-z])(?=[A-Z])"), " ")

/** A settings sub-screen: top bar with [title] and back, then [content] in a scrolling column. */
@Composable
internal fun SettingsPage(
    title: String,
    contentPadding: PaddingValues,
    onBack: () -> Unit,
    content: @Composable ColumnScope.() -> Unit = {},
) {
    // With the default empty content, the page shows only the top bar.
    Column(Modifier.fillMaxSize().background(OhdColors.Bg).padding(contentPadding)) {
        OhdTopBar(title = title, onBack = onBack)
        // Content scrolls beneath a fixed top bar. Inside the outer Column, fillMaxSize gives the
        // scroll area the height left below the bar.
        Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()), content = content)
    }
}
