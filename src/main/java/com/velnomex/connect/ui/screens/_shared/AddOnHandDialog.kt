package com.velnomex.connect.ui.screens._shared

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.velnomex.connect.ui.components.OhdInput
import com.velnomex.connect.ui.theme.OhdBody

/** Confirms adding the medication [name] to what is on hand, with its dose and unit ([dose], [unit] prefill them). */
@Composable
fun AddOnHandDialog(name: String, dose: String, unit: String, onDismiss: () -> Unit, onAdd: (dose: String, unit: String) -> Unit) {
    var d by remember { mutableStateOf(dose) }
    var u by remember { mutableStateOf(unit) }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Add to on-hand", fontFamily = OhdBody) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(name, fontFamily = OhdBody)
                OhdInput(d, { d = it }, placeholder = "Dose", keyboardType = KeyboardType.Decimal)
                OhdInput(u, { u = it }, placeholder = "Unit")
            }
        },
        confirmButton = { TextButton(onClick = { onAdd(d.trim(), u.trim()) }) { Text("Add", fontFamily = OhdBody) } },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancel", fontFamily = OhdBody) } },
    )
}
