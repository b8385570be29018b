package com.velnomex.connect.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.velnomex.connect.ui.components.OhdButton
import com.velnomex.connect.ui.components.OhdDivider
import com.velnomex.connect.ui.components.OhdListItem
import com.velnomex.connect.ui.screens._shared.StorageOption
import com.velnomex.connect.ui.theme.OhdBody
import com.velnomex.connect.ui.theme.OhdColors

/** Onboarding: where the data is kept. One [StorageOption] is picked, then Continue hands it on. */
@Composable
fun OnboardingStorageScreen(
    onContinue: (StorageOption) -> Unit,
    contentPadding: PaddingValues,
) {
    val picked = remember { mutableStateOf(StorageOption.OnDevice) }
    Column(Modifier.fillMaxSize().background(OhdColors.Bg).padding(contentPadding)) {
        Text("Where should your data live?", Modifier.padding(16.dp), fontFamily = OhdBody, fontWeight = FontWeight.W600, fontSize = 20.sp, color = OhdColors.Ink)
        Column(Modifier.weight(1f)) {
            StorageOption.entries.forEach { option ->
                OhdListItem(primary = option.title, trailing = if (picked.value == option) "Selected" else null, onClick = { picked.value = option })
                OhdDivider()
            }
        }
        OhdButton(label = "Continue", onClick = { onContinue(picked.value) }, modifier = Modifier.fillMaxWidth().padding(16.dp))
    }
}
