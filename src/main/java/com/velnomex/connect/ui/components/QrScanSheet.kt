// Stand-in for the camera QR / DataMatrix scanner: the camera is a device this build can't drive, so
// the sheet takes the scanned text as typed or pasted text and hands it on as the scan result.
package com.velnomex.connect.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.velnomex.connect.ui.icons.OhdIcons
import com.velnomex.connect.ui.theme.OhdBody
import com.velnomex.connect.ui.theme.OhdColors

/** Scan sheet: [title] and [hint] over the scanner; a scanned code goes to [onResult] as raw text. */
@Composable
fun QrScanSheet(title: String, hint: String, onDismiss: () -> Unit, onResult: (String) -> Unit) {
    var raw by remember { mutableStateOf("") }
    ModalBottomSheet(onDismissRequest = onDismiss, containerColor = OhdColors.Bg) {
        Column(Modifier.fillMaxWidth().padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Text(title, color = OhdColors.Ink, fontSize = 17.sp, fontWeight = FontWeight.W600, fontFamily = OhdBody)
            Text(hint, color = OhdColors.Muted, fontSize = 13.sp, fontFamily = OhdBody)
            OhdInput(raw, { raw = it }, placeholder = "Scanned code", leadingIcon = OhdIcons.scanBarcode)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                OhdButton("Cancel", onDismiss, Modifier.weight(1f), OhdButtonVariant.Ghost)
                OhdButton("Use code", { onResult(raw) }, Modifier.weight(1f), enabled = raw.isNotBlank())
            }
        }
    }
}
