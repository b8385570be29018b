/*
 * Bottom-sheet editor for a form definition, backed by one snapshot-state map from field key to
 * string value. FormSheet seeds the map, and FieldInput turns each field kind into an input that
 * writes back into it. Every edit recomposes the sheet, which refreshes the preview and the
 * required-field check that enables Save. MarkerSpots stores tapped points as a JSON array of
 * rounded coordinates, and Labeled gives a caption to the inputs that have no label of their own.
 */
package com.velnomex.connect.ui.components

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.velnomex.connect.data.CatField
import com.velnomex.connect.data.CatFieldKind
import com.velnomex.connect.data.FormDef
import com.velnomex.connect.data.FormSubmit
import com.velnomex.connect.ui.theme.OhdBody
import com.velnomex.connect.ui.theme.OhdColors
import com.velnomex.connect.ui.theme.OhdMono
import org.json.JSONArray
import org.json.JSONObject

/**
 * Sheet that fills in [def]: one input per field, seeded from [initial] over the fields' defaults,
 * the form's live preview, and Save, which hands `def.submit(values, caseUlid)` to [onSubmit]
 * (enabled once every required field has a value). [onDelete] adds a Delete button.
 */
@Composable
fun FormSheet(
    def: FormDef,
    caseUlid: String? = null,
    onDismiss: () -> Unit,
    onSubmit: (FormSubmit) -> Unit,
    initial: Map<String, String> = emptyMap(),
    onDelete: (() -> Unit)? = null,
) {
    // The map is rebuilt only when def changes, so a new initial map for the same def is ignored.
    // Each field takes the value from initial, then its default, then an empty string, and keys of
    // initial that are not fields of def are dropped.
    val values = remember(def) {
        mutableStateMapOf<String, String>().apply { def.fields.forEach { put(it.key, initial[it.key] ?: it.default.orEmpty()) } }
    }
    // Recomputed on every recomposition. A value that is only whitespace counts as missing, and
    // optional fields never disable Save.
    val ready = def.fields.all { !it.required || values[it.key].orEmpty().isNotBlank() }
    ModalBottomSheet(onDismissRequest = onDismiss, containerColor = OhdColors.Bg) {
        Column(
            Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Text(def.name, color = OhdColors.Ink, fontSize = 17.sp, fontWeight = FontWeight.W600, fontFamily = OhdBody)
            def.hint?.let { Text(it, color = OhdColors.Muted, fontSize = 13.sp, fontFamily = OhdBody) }
            // Each input writes into the state map, and that write triggers the recomposition that
            // updates the preview and ready.
            def.fields.forEach { f -> FieldInput(f, values[f.key].orEmpty()) { values[f.key] = it } }
            // The preview is built from the live values and is hidden when the result is blank.
            def.preview(values).takeIf { it.isNotBlank() }?.let {
                Text(it, color = OhdColors.Muted, fontSize = 12.sp, fontFamily = OhdMono)
            }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                onDelete?.let { OhdButton("Delete", it, Modifier.weight(1f), OhdButtonVariant.Destructive) }
                // values.toMap() takes a plain copy, so later edits in the sheet do not alter what
                // was submitted. Save does not close the sheet.
                OhdButton("Save", { onSubmit(def.submit(values.toMap(), caseUlid)) }, Modifier.weight(1f), enabled = ready)
            }
        }
    }
}

/** The input for one field, by its kind. */
@Composable
private fun FieldInput(f: CatField, value: String, onValue: (String) -> Unit) {
    when (f.kind) {
        CatFieldKind.NUMBER -> OhdInput(value, onValue, label = f.label, keyboardType = KeyboardType.Decimal)
        CatFieldKind.TEXT -> OhdInput(value, onValue, label = f.label)
        // Each chip's text is the option itself, and the stored value is the option string.
        CatFieldKind.CHIPS -> Labeled(f.label) { Chips(f.options, value, { it }, onValue) }
        CatFieldKind.SWATCH -> Labeled(f.label) {
            Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                // Each swatch takes its colour from optionColors at the same index. A colour that
                // cannot be parsed, or a missing entry, is caught by runCatching and drawn as
                // LineSoft.
                f.options.forEachIndexed { i, o ->
                    val c = runCatching { Color(android.graphics.Color.parseColor(f.optionColors[i])) }.getOrDefault(OhdColors.LineSoft)
                    Column(Modifier.clickable { onValue(o) }, horizontalAlignment = Alignment.CenterHorizontally) {
                        // The selected swatch gets a 2 dp Ink ring, and the others get a 1 dp Line
                        // ring.
                        Box(Modifier.size(28.dp).background(c, CircleShape).border(if (o == value) 2.dp else 1.dp, if (o == value) OhdColors.Ink else OhdColors.Line, CircleShape))
                        Text(o, color = OhdColors.Muted, fontSize = 10.sp, fontFamily = OhdBody)
                    }
                }
            }
        }
        CatFieldKind.SCHEDULE -> {
            // open uses remember, not rememberSaveable, so an open builder is lost when the
            // activity is recreated.
            var open by remember { mutableStateOf(false) }
            OhdValueRow(label = f.label, value = value.ifBlank { "Set" }, onClick = { open = true })
            // A blank value starts the builder empty. Choosing a schedule stores it and closes the
            // builder, while dismissing only closes it.
            if (open) ScheduleBuilderSheet(value.ifBlank { null }, { open = false }) { onValue(it); open = false }
        }
        // options: the image, then the lower and upper number of spots.
        CatFieldKind.MARKER -> Labeled(f.label) {
            // For example, options ["head", "1", "3"] allow up to three spots on the head image. A
            // missing or non-numeric third option limits the field to one spot.
            MarkerSpots(f.options.firstOrNull() ?: "head", f.options.getOrNull(2)?.toIntOrNull() ?: 1, value, onValue)
        }
        CatFieldKind.AREA -> Labeled(f.label) {
            // The area is decoded from the stored string on each composition and re-encoded on
            // every change.
            AreaInput(imageId = f.options.firstOrNull() ?: "head", area = decodeArea(value), onChange = { onValue(encodeArea(it)) })
        }
    }
}

@Composable
private fun Labeled(label: String, content: @Composable () -> Unit) {
    // Puts a muted caption above inputs that have no label of their own.
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Text(label, color = OhdColors.Muted, fontSize = 12.sp, fontWeight = FontWeight.W500, fontFamily = OhdBody)
        content()
    }
}

/**
 * Spots on a marker image, kept as a JSON array of `{x, y}` in 0..1 image coords: a tap adds a
 * spot (up to [max]), a tap on a spot removes it.
 */
@Composable
private fun MarkerSpots(imageId: String, max: Int, value: String, onValue: (String) -> Unit) {
    // Spots are parsed again whenever the value changes. An empty or malformed value, such as "",
    // throws inside runCatching and gives no spots.
    val spots = remember(value) {
        runCatching { JSONArray(value).let { a -> (0 until a.length()).map { a.getJSONObject(it).run { Offset(getDouble("x").toFloat(), getDouble("y").toFloat()) } } } }
            .getOrDefault(emptyList())
    }
    val image = markerImageById(imageId)
    val custom = rememberCustomMarkerBitmap(imageId)
    Canvas(
        Modifier
            .fillMaxWidth()
            .aspectRatio(1f)
            .background(OhdColors.BgElevated, RoundedCornerShape(12.dp))
            .pointerInput(spots) {
                // pointerInput is keyed on spots, so the tap handler restarts with the current
                // list after every change. The tap point is divided by the canvas size to get 0..1
                // coordinates.
                detectTapGestures { p ->
                    val t = Offset(p.x / size.width, p.y / size.height)
                    // The hit radius is 0.06 in normalised units. A tap at (0.54, 0.53) is 0.05
                    // from a spot at (0.5, 0.5), so it removes that spot.
                    val hit = spots.firstOrNull { (it - t).getDistance() < 0.06f }
                    // Once max spots are placed, a tap away from every spot leaves the list
                    // unchanged, but onValue is still called.
                    val next = if (hit != null) spots - hit else if (spots.size < max) spots + t else spots
                    // Rounds to three decimals, so 0.123456 is stored as 0.123.
                    fun r(v: Float) = Math.round(v * 1000.0) / 1000.0
                    // An empty list is stored as an empty string, not "[]", so a required marker
                    // field with no spots counts as blank.
                    onValue(if (next.isEmpty()) "" else JSONArray(next.map { JSONObject().put("x", r(it.x)).put("y", r(it.y)) }).toString())
                }
            },
    ) {
        // A custom bitmap for imageId, when there is one, is drawn instead of the built-in image.
        if (custom != null) drawFittedBitmap(custom) else image.draw(this, size, OhdColors.InkSoft)
        // Each spot is drawn with a radius of 3% of the canvas's shorter side, at its coordinates
        // scaled back to the canvas size.
        spots.forEach { drawCircle(OhdColors.Red, size.minDimension * 0.03f, Offset(it.x * size.width, it.y * size.height)) }
    }
}
