package com.velnomex.connect.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.velnomex.connect.data.EventChannelInput
import com.velnomex.connect.data.EventInput
import com.velnomex.connect.data.OhdScalar
import com.velnomex.connect.data.PutEventOutcome
import com.velnomex.connect.data.StorageRepository
import com.velnomex.connect.ui.components.Chips
import com.velnomex.connect.ui.components.OhdButton
import com.velnomex.connect.ui.components.OhdTopBar
import com.velnomex.connect.ui.theme.OhdBody
import com.velnomex.connect.ui.theme.OhdColors
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** The ad-hoc pain panel: pick a score from 0 to 10; Save records it as a `measurement.pain` event. */
@Composable
fun PainScoreScreen(
    onDone: () -> Unit,
    onBack: () -> Unit,
    onToast: (String) -> Unit,
    contentPadding: PaddingValues = PaddingValues(0.dp),
) {
    var score by remember { mutableStateOf<Int?>(null) }
    val scope = rememberCoroutineScope()
    Column(Modifier.fillMaxSize().background(OhdColors.Bg).padding(contentPadding)) {
        OhdTopBar(title = "Pain scale (0–10)", onBack = onBack)
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Text("0 = no pain · 10 = worst imaginable", color = OhdColors.Muted, fontSize = 13.sp, fontFamily = OhdBody)
            Chips<Int?>((0..10).toList(), score, { "$it" }) { score = it }
            OhdButton("Save", {
                val s = score ?: return@OhdButton
                scope.launch(Dispatchers.IO) {
                    val input = EventInput(
                        timestampMs = System.currentTimeMillis(),
                        eventType = "measurement.pain",
                        channels = listOf(EventChannelInput("value", OhdScalar.Int(s.toLong()))),
                    )
                    val o = StorageRepository.putEvent(input).getOrElse { PutEventOutcome.Error("INTERNAL", it.message ?: "") }
                    withContext(Dispatchers.Main) {
                        if (o is PutEventOutcome.Error) {
                            onToast("Couldn't log: ${o.message}")
                        } else {
                            onToast("Logged pain $s/10")
                            onDone()
                        }
                    }
                }
            }, Modifier.fillMaxWidth(), enabled = score != null)
        }
    }
}
