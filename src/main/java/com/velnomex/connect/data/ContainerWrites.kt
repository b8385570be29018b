package com.velnomex.connect.data

import org.json.JSONObject

/**
 * Writers for container-shaped events (a JSON descriptor in `payloadJson`)
 * plus the companion scalar value events, and the matching reader for
 * `ohd.dose_taken`.
 */

/**
 * Body-composition fields whose stream name differs from the default
 * `body.<field>`.
 */
private val BODY_COMPOSITION_STREAMS = mapOf(
    "body_fat_pct" to "body.fat_percent",
    "skeletal_muscle_kg" to "body.skeletal_muscle_mass",
)

/**
 * Events to write for one logged dose: an `ohd.dose_taken` container event
 * whose `payloadJson` carries the descriptor
 * (`name`/`regimen_id`/`dose_value`/`dose_unit`/`status`/`actual_ms`), plus —
 * for a dose that was not skipped and has a positive value — a companion
 * `medication.dose` scalar. Skipped doses write the descriptor alone.
 */
fun doseTakenEvents(
    name: String,
    regimenId: String?,
    doseValue: Double?,
    doseUnit: String?,
    status: String,
    scheduledMs: Long? = null,
    actualMs: Long = System.currentTimeMillis(),
): List<EventInput> {
    val descriptor = JSONObject().apply {
        put("name", name)
        // Blank regimen id and unit are left out of the descriptor rather than stored empty.
        regimenId?.takeIf { it.isNotBlank() }?.let { put("regimen_id", it) }
        doseValue?.let { put("dose_value", it) }
        doseUnit?.takeIf { it.isNotBlank() }?.let { put("dose_unit", it) }
        put("status", status)
        // The boolean flag plus the status, so both travel in the descriptor.
        if (status == "skipped") put("skipped", true)
        put("actual_ms", actualMs)
        scheduledMs?.let { put("scheduled_ms", it) }
    }
    val container = EventInput(
        timestampMs = actualMs,
        eventType = "ohd.dose_taken",
        channels = emptyList(),
        isContainer = true,
        payloadJson = descriptor.toString(),
    )
    // The companion scalar needs a positive value, so a null, zero or negative dose writes the
    // descriptor alone.
    val doseStream = if (status != "skipped" && doseValue != null && doseValue > 0.0) {
        listOf(
            EventInput(
                timestampMs = actualMs,
                eventType = "medication.dose",
                channels = listOf(
                    EventChannelInput(path = "value", scalar = OhdScalar.Real(doseValue)),
                ),
                isContainer = false,
            ),
        )
    } else emptyList()
    // The container event always comes first, then the optional scalar.
    return listOf(container) + doseStream
}

/**
 * Reconstruct the structured [DoseTaken] descriptor from a generic event. The
 * descriptor normally arrives as the event's `payloadJson`; every field is read
 * leniently and falls back to a same-named scalar channel.
 */
fun OhdEvent.asDoseTaken(): DoseTaken {
    // Parse the JSON descriptor leniently; a malformed payload degrades to the
    // channel values rather than throwing.
    val p = payloadJson?.let { runCatching { JSONObject(it) }.getOrNull() }
    // A blank status in the payload falls back to the channel. The skipped check below also uses
    // this value.
    val status = p?.optString("status")?.takeIf { it.isNotBlank() } ?: channelText("status")
    // A present dose_value key wins with no channel fallback, and a non-numeric one reads as NaN.
    // Missing name and regimen id become "".
    return DoseTaken(
        name = p?.optString("name")?.takeIf { it.isNotBlank() } ?: channelText("name")
            ?: channelText("med.name") ?: "",
        regimenId = p?.optString("regimen_id")?.takeIf { it.isNotBlank() }
            ?: channelText("regimen_id") ?: "",
        doseValue = if (p != null && p.has("dose_value")) p.optDouble("dose_value")
            else channelNum("dose_value") ?: channelNum("med.dose"),
        doseUnit = p?.optString("dose_unit")?.takeIf { it.isNotBlank() }
            ?: channelText("dose_unit") ?: channelText("med.unit"),
        skipped = p?.optBoolean("skipped", false) == true
            || status == "skipped"
            || channelBool("skipped") == true,
        timestampMs = timestampMs,
    )
}

/**
 * A missing path, a non-Text scalar or blank text all give null.
 */
private fun OhdEvent.channelText(path: String): String? =
    channels.firstOrNull { it.path == path }?.scalar?.let { (it as? OhdScalar.Text)?.v }
        ?.takeIf { it.isNotBlank() }

/**
 * Int scalars widen to Double, and any other kind gives null.
 */
private fun OhdEvent.channelNum(path: String): Double? = when (val s = channels.firstOrNull { it.path == path }?.scalar) {
    is OhdScalar.Real -> s.v
    is OhdScalar.Int -> s.v.toDouble()
    else -> null
}

private fun OhdEvent.channelBool(path: String): Boolean? =
    channels.firstOrNull { it.path == path }?.scalar?.let { (it as? OhdScalar.Bool)?.v }

/**
 * Events to write for one filled form: an `ohd.form_submitted` container event
 * carrying the non-blank answers as JSON, followed by the caller-supplied value
 * events.
 */
fun formSubmittedEvents(
    formId: String,
    formName: String,
    answers: Map<String, String>,
    valueEvents: List<EventInput>,
    now: Long = System.currentTimeMillis(),
): List<EventInput> {
    val ans = JSONObject()
    // Blank answers are omitted from the JSON.
    for ((k, v) in answers) if (v.isNotBlank()) ans.put(k, v)
    val descriptor = JSONObject().apply {
        put("form_id", formId)
        put("form_name", formName)
        put("form_version", 1)
        put("answers", ans)
    }
    val container = EventInput(
        timestampMs = now,
        eventType = "ohd.form_submitted",
        channels = emptyList(),
        isContainer = true,
        payloadJson = descriptor.toString(),
    )
    // The container comes first, then the caller's value events in their given order.
    return listOf(container) + valueEvents
}

/**
 * A urine analyte reading → a `urine.<analyte>` scalar event; numeric readings
 * become Real, anything else Text. Returns null for a blank reading.
 */
fun urineValueEvent(analyte: String, reading: String, now: Long): EventInput? {
    if (reading.isBlank()) return null
    // A comma decimal is accepted, so "1,5" → 1.5.
    val num = reading.replace(',', '.').toDoubleOrNull()
    // A non-numeric reading, e.g. "trace", is kept as Text, not dropped.
    val scalar = if (num != null) OhdScalar.Real(num) else OhdScalar.Text(reading)
    return EventInput(
        timestampMs = now,
        eventType = "urine.$analyte",
        channels = listOf(EventChannelInput(path = "value", scalar = scalar)),
        isContainer = false,
    )
}

/**
 * A body field's numeric value → a Real scalar event on its stream. Returns
 * null when the value is not numeric.
 */
fun bodyValueEvent(fieldPath: String, value: String, now: Long): EventInput? {
    val v = value.replace(',', '.').toDoubleOrNull() ?: return null
    // Overrides win, so "body_fat_pct" → "body.fat_percent", while "weight_kg" → "body.weight_kg".
    val stream = BODY_COMPOSITION_STREAMS[fieldPath] ?: "body.$fieldPath"
    return EventInput(
        timestampMs = now,
        eventType = stream,
        channels = listOf(EventChannelInput(path = "value", scalar = OhdScalar.Real(v))),
        isContainer = false,
    )
}

/**
 * One scalar event per non-blank form answer, typed by the field's kind. The
 * stream is the field's channel when set, otherwise `form.<formSlug>.<path>`.
 * Real/Slider answers that don't parse as numbers are dropped.
 */
fun customFormValueEvents(
    formSlug: String,
    fields: List<FormField>,
    values: Map<String, String>,
    now: Long,
): List<EventInput> {
    return fields.mapNotNull { f ->
        val raw = values[f.path]?.takeIf { it.isNotBlank() } ?: return@mapNotNull null
        val scalar: OhdScalar = when (f.kind) {
            FieldKind.Real, FieldKind.Slider ->
                OhdScalar.Real(raw.replace(',', '.').toDoubleOrNull() ?: return@mapNotNull null)
            // An Int answer that fails to parse, e.g. "12.5", is kept as Text instead of being
            // dropped.
            FieldKind.Int -> raw.toLongOrNull()?.let { OhdScalar.Int(it) } ?: OhdScalar.Text(raw)
            // Only "yes" in any case or exact lowercase "true" count as true, so "TRUE" or "1"
            // give false.
            FieldKind.Bool -> OhdScalar.Bool(raw.equals("Yes", ignoreCase = true) || raw == "true")
            else -> OhdScalar.Text(raw)
        }
        // The unit is attached only to numeric scalars, so Text and Bool never carry one.
        val inputUnit = f.unit?.takeIf { it.isNotBlank() && (scalar is OhdScalar.Real || scalar is OhdScalar.Int) }
        // A blank channel counts as unset.
        val eventType = f.channel?.takeIf { it.isNotBlank() } ?: "form.$formSlug.${f.path}"
        EventInput(
            timestampMs = now,
            eventType = eventType,
            channels = listOf(EventChannelInput(path = "value", scalar = scalar)),
            isContainer = false,
            // The entered magnitude keeps the unit named on the form.
            inputUnit = inputUnit,
        )
    }
}
