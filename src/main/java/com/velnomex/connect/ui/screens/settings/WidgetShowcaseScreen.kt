/*
 * Shows a diagnostics screen with two chart widgets, heart rate and glucose, rendered through
 * StorageRepository, next to the raw text each render returned. WidgetShowcaseScreen reads a
 * bundled JSON asset once. It then starts two produceState coroutines on Dispatchers.IO, each of
 * which replaces an empty-success Result with the render outcome. DiagnosticCard turns each Result
 * into a status caption, a WidgetView preview and a selectable, scrollable dump of the output or
 * the error. Until a render finishes, its card shows the empty-output state.
 */
package com.velnomex.connect.ui.screens.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.velnomex.connect.data.StorageRepository
import com.velnomex.connect.ui.components.OhdCard
import com.velnomex.connect.ui.components.OhdSectionHeader
import com.velnomex.connect.ui.components.OhdTopBar
import com.velnomex.connect.ui.components.WidgetView
import com.velnomex.connect.ui.theme.OhdColors
import com.velnomex.connect.ui.theme.ohdBody
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@Composable
fun WidgetShowcaseScreen(
    contentPadding: PaddingValues,
    onBack: () -> Unit,
) {
    // Both renders use this fixed light setting; it is also a produceState key, so a different
    // value would restart both renders.
    val dark = false
    val context = LocalContext.current
    // Glucose widget definition bundled as an asset; empty if it can't be read.
    val glucoseWidgetJson = remember {
        // Any failure to open or read the asset becomes an empty string, and the glucose render
        // treats that as a missing asset. Because remember has no keys, the asset is read only
        // once while this composable stays in the composition.
        runCatching {
            context.assets.open("glucose_widget.json").bufferedReader().use { it.readText() }
        }.getOrElse { "" }
    }

    // Render heart-rate and glucose widgets off the main thread.
    val heart by produceState<Result<String>>(Result.success(""), dark) {
        value = withContext(Dispatchers.IO) { StorageRepository.renderHeartRateShowcase(dark) }
    }
    // The asset text is a key as well, so a change in it relaunches the glucose render.
    val glucose by produceState<Result<String>>(Result.success(""), dark, glucoseWidgetJson) {
        value = withContext(Dispatchers.IO) {
            // A blank asset skips the renderer and yields a failure, so the card shows "RENDER
            // FAILED: glucose_widget.json asset missing".
            if (glucoseWidgetJson.isBlank()) {
                Result.failure(IllegalStateException("glucose_widget.json asset missing"))
            } else {
                StorageRepository.renderWidgetJson(glucoseWidgetJson, dark)
            }
        }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(OhdColors.Bg)
            .padding(contentPadding),
    ) {
        OhdTopBar(title = "Charting diagnostics", onBack = onBack)

        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState()),
        ) {
            OhdSectionHeader(title = "Rendered from your data")

            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp, vertical = 8.dp),
            ) {
                // The second argument appears only in the caption, as a stream label.
                DiagnosticCard("Heart rate", "heart.rate", heart)
                Spacer(Modifier.height(12.dp))
                DiagnosticCard("Blood glucose", "blood.glucose", glucose)
            }

            Spacer(Modifier.height(24.dp))
        }
    }
}

@Composable
private fun DiagnosticCard(title: String, stream: String, result: Result<String>) {
    // On failure getOrNull gives null, so the preview string falls back to "" and WidgetView gets
    // an empty string.
    val svg = result.getOrNull().orEmpty()
    val failure = result.exceptionOrNull()
    val failed = failure != null
    // Example: a failure with message "x" shows "RENDER FAILED: x"; a success of "" shows "(empty
    // string returned)"; any other success shows the string itself.
    val output = failure?.let { "RENDER FAILED: ${it.message}" } ?: svg.ifBlank { "(empty string returned)" }
    val statusColor = if (failed) Color(0xFFD32F2F) else OhdColors.Muted
    OhdCard {
        Text(title, color = OhdColors.Ink, fontSize = 16.sp, fontWeight = FontWeight.W600, fontFamily = ohdBody)
        Text(
            text = "$stream · rendered by ohd-widgets (Rust) · " +
                when {
                    failed -> "render failed"
                    svg.isBlank() -> "empty output"
                    else -> "${svg.length} chars"
                },
            color = statusColor,
            fontSize = 12.sp,
            fontWeight = FontWeight.W400,
            fontFamily = ohdBody,
        )
        Spacer(Modifier.height(12.dp))
        // aspectRatio 2f makes the preview half as tall as it is wide; for example, a 320 dp wide
        // card gives a 160 dp preview.
        WidgetView(svg, Modifier.fillMaxWidth().aspectRatio(2f))
        Spacer(Modifier.height(8.dp))
        Text(
            "Render output (raw)",
            color = OhdColors.Muted,
            fontSize = 11.sp,
            fontWeight = FontWeight.W600,
            fontFamily = ohdBody,
        )
        Spacer(Modifier.height(4.dp))
        // The raw output can be selected and copied. Its height is capped at 180 dp, and the two
        // scroll states let long or wide output scroll inside that box.
        SelectionContainer {
            Text(
                text = output,
                fontFamily = FontFamily.Monospace,
                fontSize = 10.sp,
                color = if (failed) statusColor else OhdColors.Ink,
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(max = 180.dp)
                    .verticalScroll(rememberScrollState())
                    .horizontalScroll(rememberScrollState())
                    .background(OhdColors.Bg)
                    .padding(8.dp),
            )
        }
    }
}
