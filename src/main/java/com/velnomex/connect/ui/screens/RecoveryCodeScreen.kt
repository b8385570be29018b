package com.velnomex.connect.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.velnomex.connect.data.Auth
import com.velnomex.connect.ui.components.OhdButton
import com.velnomex.connect.ui.components.OhdTopBar
import com.velnomex.connect.ui.theme.OhdBody
import com.velnomex.connect.ui.theme.OhdColors
import com.velnomex.connect.ui.theme.monoStyle

/** "Save your recovery code": the key that opens the encrypted store, to keep somewhere safe. */
@Composable
fun RecoveryCodeScreen(
    contentPadding: PaddingValues,
    onBack: () -> Unit,
    onContinue: () -> Unit,
    headerTitle: String,
    bottomCtaLabel: String,
) {
    val context = LocalContext.current
    val code = remember { Auth.storageKeyHex(context).chunked(4).joinToString(" ") }
    Column(Modifier.fillMaxSize().background(OhdColors.Bg).padding(contentPadding)) {
        OhdTopBar(title = headerTitle, onBack = onBack)
        Column(Modifier.weight(1f).padding(16.dp)) {
            Text(
                "Your data is encrypted with this code. Write it down and keep it safe: without it the data cannot be opened again.",
                fontFamily = OhdBody, fontSize = 14.sp, color = OhdColors.InkSoft,
            )
            Text(code, Modifier.padding(top = 16.dp), style = monoStyle, color = OhdColors.Ink)
        }
        OhdButton(label = bottomCtaLabel, onClick = onContinue, modifier = Modifier.fillMaxWidth().padding(16.dp))
    }
}
