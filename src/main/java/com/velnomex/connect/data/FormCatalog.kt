/*
 * Describes the app's structured entry forms as data and turns the answers into writes. Each
 * FormDef pairs its CatField list with a submit lambda that takes the entered values and an
 * optional case id. That lambda returns a FormSubmit: Put for one event, Batch for several events,
 * or Tool for a tool name plus a JSON input. A preview lambda builds the one-line summary shown
 * for an entry. Every event timestamp is read from the clock at submit time, not when the form
 * opens. The top-level functions read marker settings back out of a field's options list, in the
 * order symptom() writes them. They also decode the marker and region JSON kept in answers;
 * markerSpots feeds the symptom preview. Tool forms attach a case under "case_id", except NOTE,
 * which uses "case_ulid".
 */
package com.velnomex.connect.data

import org.json.JSONArray
import org.json.JSONObject

/**
 * Catalog of structured forms.
 *
 * Each [FormDef] declares its fields ([CatField]) and how the answers become an
 * [EventInput], a batch of events, or a tool call ([FormSubmit]).
 */
object FormCatalog {

    /**
     * Accepts a decimal comma, so "36,6" becomes 36.6. Blank or unparseable text gives 0.0, so
     * this helper never throws, and an empty number field is written as zero.
     */
    private fun num(v: String): Double = v.replace(',', '.').toDoubleOrNull() ?: 0.0

    // ── Measurements ─────────────────────────────────────────────────────

    /**
     * Maps a metric name to the canonical stream it is written to.
     * Unknown metrics fall back to `measurement.<metric>`.
     */
    fun canonicalStreamForMetric(metric: String): String = when (metric) {
        "weight", "body_weight"                              -> "body.mass"
        "temperature", "body_temperature"                    -> "body.temperature"
        "heart_rate"                                          -> "heart.rate"
        "spo2"                                                -> "blood.oxygen_saturation"
        "glucose"                                             -> "blood.glucose"
        // Blood pressure maps to its container stream.
        "blood_pressure"                                      -> "ohd.blood_pressure"
        else -> "measurement.$metric"
    }

    /** Single-value measurement written to [stream], with the unit taken from [unitOf]. */
    private fun canonicalValue(
        id: String, title: String, displayType: String, stream: String,
        fields: List<CatField>, hint: String,
        unitOf: (FormValues) -> String?,
        preview: (FormValues) -> String,
    ): FormDef = FormDef(
        id = id,
        kind = FormEntryKind.MEASUREMENT,
        name = title,
        eventType = displayType,
        provider = "OHD",
        fields = fields,
        submit = { v, _ ->
            val now = System.currentTimeMillis()
            FormSubmit.Put(
                EventInput(
                    timestampMs = now,
                    eventType = stream,
                    channels = listOf(EventChannelInput("value", OhdScalar.Real(num(v["value"] ?: "0")))),
                    inputUnit = unitOf(v),
                ),
            )
        },
        preview = preview,
        hint = hint,
    )

    /** Normalises a temperature unit chip to "C" or "F"; anything else gives null. */
    private fun tempToken(chip: String?): String? = when (chip?.trim()) {
        "C", "°C" -> "C"
        "F", "°F" -> "F"
        else -> null
    }

    /** Swatch field: the level labels become the options, the hex values the colours. */
    private fun swatch(key: String, label: String, path: String, levels: List<Pair<String, String>>) =
        CatField(key, label, path, CatFieldKind.SWATCH, levels.map { it.first }, levels.map { it.second }, required = false)

    /** 10-panel urine strip — one field per analyte, each a colour-swatch scale. */
    private fun urineStripForm(
        fields: List<CatField>,
        hint: String,
        preview: (FormValues) -> String,
    ): FormDef = FormDef(
        id = "urine_strip",
        kind = FormEntryKind.MEASUREMENT,
        name = "Urine strip · 10 panel",
        eventType = "measurement.urine_strip",
        provider = "OHD",
        fields = fields,
        hint = hint,
        submit = { value, _ ->
            val observedAt = System.currentTimeMillis()
            val answers = fields.associate { it.key to (value[it.key].orEmpty()) }.filterValues { it.isNotBlank() }
            val events = fields.mapNotNull { field ->
                val raw = value[field.key].orEmpty()
                // Each swatch answer goes to urineValueEvent with the field's path and the shared
                // observedAt. mapNotNull drops any field for which that call returns null. Blank
                // answers are also filtered out of answers. The events and the answers both reach
                // formSubmittedEvents with that same timestamp, so the whole batch carries one
                // observation time.
                urineValueEvent(field.path, raw, observedAt)
            }
            FormSubmit.Batch(formSubmittedEvents("urine_strip", "Urine strip · 10 panel", answers, events, observedAt))
        },
        preview = preview,
    )

    /**
     * Works like urineStripForm, but each answer goes through bodyValueEvent instead of
     * urineValueEvent, and the provider is "InBody". Keep the form id and name here in step with
     * the strings passed to formSubmittedEvents below.
     */
    private fun inbodyForm(
        fields: List<CatField>,
        hint: String,
        preview: (FormValues) -> String,
    ): FormDef = FormDef(
        id = "inbody_970",
        kind = FormEntryKind.MEASUREMENT,
        name = "InBody 970 scan",
        eventType = "measurement.body_composition",
        provider = "InBody",
        fields = fields,
        hint = hint,
        submit = { value, _ ->
            val observedAt = System.currentTimeMillis()
            val answers = fields.associate { it.key to (value[it.key].orEmpty()) }.filterValues { it.isNotBlank() }
            val events = fields.mapNotNull { field ->
                val raw = value[field.key].orEmpty()
                // Both InBody fields are optional. Any field for which bodyValueEvent returns null
                // is left out of the batch, so a scan with one value filled yields fewer events.
                bodyValueEvent(field.path, raw, observedAt)
            }
            FormSubmit.Batch(formSubmittedEvents("inbody_970", "InBody 970 scan", answers, events, observedAt))
        },
        preview = preview,
    )

    /**
     * The form's eventType is its display type, for example "measurement.weight". The stream that
     * submit writes is the canonical one, here "body.mass", which matches
     * canonicalStreamForMetric. Glucose and weight pass the chip text unchanged as inputUnit.
     * Temperature goes through tempToken instead, so value "38,2" with chip "°F" is stored as
     * Real(38.2) with inputUnit "F". Heart rate and SpO₂ send no unit. Blood pressure writes its
     * container event plus two readings marked topLevel = false, and all three share one
     * timestamp.
     */
    val MEASUREMENTS: List<FormDef> = listOf(
        // 1 Blood pressure — systolic + diastolic.
        FormDef(
            id = "blood_pressure",
            kind = FormEntryKind.MEASUREMENT,
            name = "Blood pressure",
            eventType = "measurement.blood_pressure",
            provider = "OHD",
            fields = listOf(
                CatField("systolic_mmhg", "Systolic", "systolic_mmhg", CatFieldKind.NUMBER, standardStream = "blood.pressure_systolic"),
                CatField("diastolic_mmhg", "Diastolic", "diastolic_mmhg", CatFieldKind.NUMBER, standardStream = "blood.pressure_diastolic"),
            ),
            // Writes a container event with no channels plus the systolic and diastolic readings.
            submit = { v, _ ->
                val now = System.currentTimeMillis()
                FormSubmit.Batch(listOf(
                    EventInput(timestampMs = now, eventType = "ohd.blood_pressure", channels = emptyList(),
                        payloadJson = JSONObject().toString()),
                    EventInput(timestampMs = now, eventType = "blood.pressure_systolic",
                        channels = listOf(EventChannelInput("value", OhdScalar.Real(num(v["systolic_mmhg"] ?: "0")))),
                        topLevel = false),
                    EventInput(timestampMs = now, eventType = "blood.pressure_diastolic",
                        channels = listOf(EventChannelInput("value", OhdScalar.Real(num(v["diastolic_mmhg"] ?: "0")))),
                        topLevel = false),
                ))
            },
            preview = { v -> "${v["systolic_mmhg"] ?: ""}/${v["diastolic_mmhg"] ?: ""} mmHg" },
            hint = "systolic + diastolic · mmHg",
        ),
        // 2 Glucose — numeric value + unit chips (mmol/L / mg/dL).
        canonicalValue("glucose", "Blood glucose", "measurement.glucose", "blood.glucose",
            listOf(
                CatField("value", "Value", "value", CatFieldKind.NUMBER, standardStream = "blood.glucose"),
                CatField("unit", "Unit", "unit", CatFieldKind.CHIPS, options = listOf("mmol/L", "mg/dL"), default = "mmol/L"),
            ),
            hint = "single value · mmol/L",
            unitOf = { it["unit"] },
            preview = { "${it["value"] ?: ""} ${it["unit"] ?: ""}" }),
        // 3 Weight — numeric + unit kg/lb.
        canonicalValue("weight", "Weight", "measurement.weight", "body.mass",
            listOf(
                CatField("value", "Value", "value", CatFieldKind.NUMBER, standardStream = "body.mass"),
                CatField("unit", "Unit", "unit", CatFieldKind.CHIPS, options = listOf("kg", "lb"), default = "kg"),
            ),
            hint = "single value · kg",
            unitOf = { it["unit"] },
            preview = { "${it["value"] ?: ""} ${it["unit"] ?: ""}" }),
        // 4 Temperature · °C / °F — numeric + unit chips.
        canonicalValue("temperature", "Temperature", "measurement.temperature", "body.temperature",
            listOf(
                CatField("value", "Value", "value", CatFieldKind.NUMBER, standardStream = "body.temperature"),
                CatField("unit", "Unit", "unit", CatFieldKind.CHIPS, options = listOf("°C", "°F"), default = "°C"),
            ),
            hint = "single value · °C",
            unitOf = { tempToken(it["unit"]) },
            preview = { "${it["value"] ?: ""} ${it["unit"] ?: ""}" }),
        // 5 Heart rate — numeric = bpm.
        canonicalValue("heart_rate", "Heart rate", "measurement.heart_rate", "heart.rate",
            listOf(CatField("value", "Value", "value", CatFieldKind.NUMBER, standardStream = "heart.rate")),
            hint = "single value · bpm",
            unitOf = { null },
            preview = { "${it["value"] ?: ""} bpm" }),
        // 6 Oxygen (SpO₂) — numeric = % saturation.
        canonicalValue("spo2", "Oxygen (SpO₂)", "measurement.spo2", "blood.oxygen_saturation",
            listOf(CatField("value", "Value", "value", CatFieldKind.NUMBER, standardStream = "blood.oxygen_saturation")),
            hint = "single value · %",
            unitOf = { null },
            preview = { "${it["value"] ?: ""} %" }),
        // - 10-panel urine strip — one colour swatch per analyte.
        urineStripForm(
            hint = "10 analytes · tap the colour matching your strip",
            fields = listOf(
                swatch("glucose", "Glucose", "glucose",
                    listOf("Negative" to "#4FA96B", "Trace" to "#7FB86A", "+" to "#B7C266", "++" to "#C69A4E", "+++" to "#A9713A", "++++" to "#7A4A2A")),
                swatch("protein", "Protein", "protein",
                    listOf("Negative" to "#F2E86B", "Trace" to "#D9E070", "+" to "#AFCB6E", "++" to "#7FB77A", "+++" to "#4E9E7E")),
                swatch("ph", "pH", "ph",
                    listOf("5.0" to "#E5793A", "6.0" to "#E9A94A", "6.5" to "#E6C85A", "7.0" to "#C7CE5C", "7.5" to "#7DB96A", "8.0" to "#4FA98C", "9.0" to "#3E7FB0")),
                swatch("ketones", "Ketones", "ketones",
                    listOf("Negative" to "#F3D6A0", "Trace" to "#E7B79A", "Small" to "#D98F86", "Moderate" to "#B85C6E", "Large" to "#8E3A57")),
                swatch("blood", "Blood", "blood",
                    listOf("Negative" to "#E9B24A", "Trace" to "#B9A85A", "+" to "#7C9A67", "++" to "#4E8C6E", "+++" to "#2F6E5E")),
                swatch("leukocytes", "Leukocytes", "leukocytes",
                    listOf("Negative" to "#F3E9C8", "Trace" to "#E7C9C0", "+" to "#D89FB6", "++" to "#C070A2", "+++" to "#9B4A88")),
                swatch("nitrite", "Nitrite", "nitrite",
                    listOf("Negative" to "#F6EAD2", "Trace" to "#EFC9C4", "Positive" to "#D97F92")),
                swatch("bilirubin", "Bilirubin", "bilirubin",
                    listOf("Negative" to "#F3E1A8", "Small" to "#E7C077", "Moderate" to "#D69E56", "Large" to "#B67A44")),
                swatch("urobilinogen", "Urobilinogen", "urobilinogen",
                    listOf("Normal" to "#F6C79A", "1+" to "#EFA97E", "2+" to "#E08670", "3+" to "#C76163", "4+" to "#A6404F")),
                swatch("specific_gravity", "Specific gravity", "specific_gravity",
                    listOf("1.000" to "#2F6E7E", "1.005" to "#3E8C74", "1.010" to "#5BA05E", "1.015" to "#8FB35A", "1.020" to "#C4B05A", "1.025" to "#D68F4E", "1.030" to "#C56E3E")),
            ),
            preview = { v ->
                val s = listOf("glucose" to "Glu", "protein" to "Pro", "leukocytes" to "Leu", "ph" to "pH")
                    .mapNotNull { (k, label) -> v[k]?.takeIf { it.isNotBlank() }?.let { "$label $it" } }
                    .joinToString(" · ")
                s.ifBlank { "10-panel dipstick" }
            },
        ),
        // - InBody 970 scan — skeletal muscle (kg) + body fat (%).
        inbodyForm(
            hint = "body composition · skeletal muscle + body fat",
            fields = listOf(
                CatField("skeletal_muscle_kg", "Skeletal muscle", "skeletal_muscle_kg", CatFieldKind.NUMBER, required = false),
                CatField("body_fat_pct", "Body fat", "body_fat_pct", CatFieldKind.NUMBER, required = false),
            ),
            preview = { v ->
                listOfNotNull(v["body_fat_pct"]?.let { "$it% fat" })
                    .joinToString(" · ").ifBlank { "body composition" }
            },
        ),
    )

    // ── Medication ────────────────────────────────────────────────────────

    val MEDICATION: FormDef = FormDef(
        id = "medication",
        kind = FormEntryKind.MEDICATION,
        name = "Medication",
        eventType = "medication.regimen_started",
        provider = "OHD",
        fields = listOf(
            CatField("medication_name", "Name", "name", CatFieldKind.TEXT),
            CatField("dose_value", "Dose", "dose_value", CatFieldKind.NUMBER, required = false),
            CatField("dose_unit", "Unit", "dose_unit", CatFieldKind.TEXT, required = false),
            CatField("schedule", "When", "schedule", CatFieldKind.SCHEDULE, required = false),
        ),
        // With a case this records a prescription, otherwise it starts a regimen.
        submit = { v, caseId ->
            val name = v["medication_name"].orEmpty()
            val input = JSONObject()
            if (caseId != null) input.put("medication_name", name).put("case_id", caseId)
            else input.put("name", name)
            v["dose_value"]?.takeIf { it.isNotBlank() }?.let { input.put("dose_value", num(it)) }
            v["dose_unit"]?.takeIf { it.isNotBlank() }?.let { input.put("dose_unit", it) }
            v["schedule"]?.takeIf { it.isNotBlank() }?.let {
                // With a case, the name is sent under "medication_name" and the case under
                // "case_id". Without a case, the name goes under "name". The dose value is parsed
                // by num, so "2,5" is sent as 2.5. A blank dose or unit is omitted rather than
                // sent empty.
                input.put("schedule", it)
                // For start_medication_regimen the schedule text goes under both "schedule" and
                // "frequency". record_prescription gets only "schedule".
                if (caseId == null) input.put("frequency", it)
            }
            FormSubmit.Tool(
                if (caseId != null) "record_prescription" else "start_medication_regimen",
                input,
            )
        },
        preview = { v ->
            val dose = v["dose_value"]?.let { "$it ${v["dose_unit"].orEmpty()}" }
            listOfNotNull(v["medication_name"], dose, v["schedule"]).joinToString(" · ").ifBlank { "Medication" }
        },
    )

    // ── Diagnosis — case_id is attached when given ────────────────────────

    val DIAGNOSIS: FormDef = FormDef(
        id = "diagnosis",
        kind = FormEntryKind.DIAGNOSIS,
        name = "Diagnosis",
        eventType = "profile.condition",
        provider = "OHD",
        fields = listOf(
            CatField("name", "Condition", "name", CatFieldKind.TEXT),
            CatField("icd10", "ICD-10 (optional)", "icd10", CatFieldKind.TEXT, required = false),
        ),
        submit = { v, caseId ->
            val input = JSONObject()
            input.put("name", v["name"].orEmpty())
            v["icd10"]?.takeIf { it.isNotBlank() }?.let { input.put("icd10", it) }
            if (caseId != null) input.put("case_id", caseId)
            FormSubmit.Tool("record_condition", input)
        },
        preview = { v -> v["name"].orEmpty().ifBlank { "Diagnosis" } },
    )

    // ── Fact / note ───────────────────────────────────────────────────────

    /** Fact uses open-ended [CatFieldKind.TEXT] fields. */
    val FACT: FormDef = FormDef(
        id = "fact",
        kind = FormEntryKind.FACT,
        name = "Fact",
        eventType = "profile.attribute",
        provider = "OHD",
        fields = listOf(
            CatField("label", "Label", "label", CatFieldKind.TEXT),
            CatField("value", "Value", "value", CatFieldKind.TEXT),
        ),
        submit = { v, caseId ->
            val input = JSONObject()
            input.put("label", v["label"].orEmpty())
            input.put("value", v["value"].orEmpty())
            if (caseId != null) input.put("case_id", caseId)
            FormSubmit.Tool("record_attribute", input)
        },
        preview = { v -> "${v["label"].orEmpty()}: ${v["value"].orEmpty()}" },
    )

    // ── Symptoms ──────────────────────────────────────────────────────────

    /** Symptoms that get a location marker field: image name plus the two bounds passed as options. */
    private val SYMPTOM_MARKERS: Map<String, Triple<String, Int, Int>> = mapOf(
        "Headache" to Triple("head", 1, 3),
    )

    /**
     * Builds one symptom form from a display name, and the same name is used for the form title
     * and the label channel. The name also produces the event type. Because the id prefixes the
     * slug again, "Headache" gives the id "symptom_symptom.headache".
     */
    fun symptom(name: String): FormDef {
        // Null for every name without an entry in SYMPTOM_MARKERS. Such symptoms get no location
        // field.
        val image = SYMPTOM_MARKERS[name]
        // Lowercases the name and turns each run of other characters into one underscore, trimming
        // underscores at both ends. For example, "Back pain!" becomes "back pain!", then
        // "back_pain_", then "symptom.back_pain".
        val slug = "symptom." + name.lowercase().replace(Regex("[^a-z0-9]+"), "_").trim('_')
        // Severity chips preselect "mild"; the location marker is only added for symptoms in SYMPTOM_MARKERS.
        val fields = buildList {
            // Severity comes first and is preselected as "mild". It is still optional, and a blank
            // severity is skipped at submit.
            add(CatField("severity", "Severity", "severity", CatFieldKind.CHIPS,
                options = listOf("mild", "moderate", "severe"), default = "mild", required = false))
            // Only symptoms with a marker entry get a location field, and it sits between severity
            // and notes.
            if (image != null) {
                // Options are stored as [image, min, max] as strings, the order that
                // markerImageOf, markerMinOf and markerMaxOf read back. For Headache they are
                // ["head", "1", "3"]: image head, at least one mark, at most three.
                add(CatField("location", "Location", "location", CatFieldKind.MARKER,
                    options = listOf(image.first, image.second.toString(), image.third.toString()), required = false))
            }
            // The free-text note always comes last, for every symptom.
            add(CatField("note", "Notes (optional)", "note", CatFieldKind.TEXT, required = false))
        }
        // submit always sends a label channel holding the symptom name. Each non-blank severity,
        // location or note adds one Text channel, and a case id becomes a "case_id" channel rather
        // than a JSON field. The preview runs the location answer through markerSpots, so a
        // two-spot array shows as "Headache · mild · 2 spots".
        return FormDef(
            id = "symptom_$slug",
            kind = FormEntryKind.SYMPTOM,
            name = name,
            eventType = slug,
            provider = "OHD",
            fields = fields,
            submit = { v, caseId ->
                val channels = mutableListOf(EventChannelInput("label", OhdScalar.Text(name)))
                v["severity"]?.takeIf { it.isNotBlank() }?.let { channels += EventChannelInput("severity", OhdScalar.Text(it)) }
                v["location"]?.takeIf { it.isNotBlank() }?.let { channels += EventChannelInput("location", OhdScalar.Text(it)) }
                v["note"]?.takeIf { it.isNotBlank() }?.let { channels += EventChannelInput("note", OhdScalar.Text(it)) }
                if (caseId != null) channels += EventChannelInput("case_id", OhdScalar.Text(caseId))
                FormSubmit.Put(EventInput(timestampMs = System.currentTimeMillis(), eventType = slug, channels = channels))
            },
            preview = { v ->
                listOfNotNull(name, v["severity"], markerSpots(v["location"])).joinToString(" · ")
            },
        )
    }

    /**
     * All seven symptom forms are built when the object initialises. Of these, only "Headache" has
     * a marker entry, so it is the only one with a location field.
     */
    val SYMPTOMS: List<FormDef> = listOf("Headache", "Nausea", "Fatigue", "Fever", "Cough", "Dizziness", "Pain").map(::symptom)

    // ── Free-text note, recorded as a doctor visit ────────────────────────

    val NOTE: FormDef = FormDef(
        id = "note",
        kind = FormEntryKind.NOTE,
        name = "Note",
        eventType = "clinical.visit",
        provider = "OHD",
        fields = listOf(CatField("note", "Note", "note", CatFieldKind.TEXT)),
        submit = { v, caseId ->
            val input = JSONObject()
            input.put("note", v["note"].orEmpty())
            if (caseId != null) input.put("case_ulid", caseId)
            FormSubmit.Tool("record_doctor_visit", input)
        },
        preview = { v -> v["note"].orEmpty() },
    )
}

/**
 * Decoders for the structured payloads of free-text note types.
 *
 * Two kinds carry a small structured payload as the text body:
 *
 *  - [FormEntryKind.SYMPTOM] — a JSON array of marked spots.
 *  - [FormEntryKind.FACT]    — a JSON object describing a filled region.
 *
 * The functions below decode the payloads for display.
 */

/**
 * How many marked spots a SYMPTOM payload carries — 0 (no spot) if the JSON is
 * missing/garbled.
 */
fun markerCount(json: String?): Int {
    // A null or blank payload returns 0 without parsing.
    if (json.isNullOrBlank()) return 0
    // Text that is not a JSON array, such as an object or garbled input, throws inside runCatching
    // and also counts as 0.
    return runCatching { JSONArray(json).length() }.getOrDefault(0)
}

/**
 * The compact spot readout for a history row — `"N spots"` / `"1 spot"`, or null
 * when there are none.
 */
fun markerSpots(json: String?): String? {
    // Uses the same count as markerCount, so a garbled payload shows as no spots.
    val n = markerCount(json)
    // A count of 1 gives "1 spot", 3 gives "3 spots", and 0 gives null, which listOfNotNull in the
    // symptom preview then drops.
    return if (n <= 0) null else "$n spot" + if (n == 1) "" else "s"
}

/**
 * Whether a FACT payload carries a filled region — a short readout, or null when
 * there is none.
 */
fun areaLabel(json: String?): String? {
    // A null or blank payload has no region.
    if (json.isNullOrBlank()) return null
    // Invalid JSON makes the JSONObject constructor throw, and getOrNull turns that into null.
    return runCatching {
        // optDouble returns 0.0 when a key is absent or not numeric, so such a payload counts as
        // having no region.
        val o = JSONObject(json)
        // Both sides must be strictly positive. {"w":0.2,"h":0.1} gives "region set", while
        // {"w":0.2,"h":0} or {"w":0.2} gives null.
        if (o.optDouble("w", 0.0) > 0 && o.optDouble("h", 0.0) > 0) "region set" else null
    }.getOrNull()
}

/**
 * The marker opener image id for a stored symptom marker-opener field — options[0],
 * defaulting to `head` when missing or blank.
 */
fun markerImageOf(options: List<String>): String =
    options.getOrNull(0)?.takeIf { it.isNotBlank() } ?: "head"

/**
 * The marker opener mark-count limits from options[1] (min) + options[2] (max).
 * The min defaults to 1 and is never negative; the max defaults to the min and is
 * never below the min or 1.
 */
fun markerMinOf(options: List<String>): Int =
    options.getOrNull(1)?.toIntOrNull()?.coerceAtLeast(0) ?: 1
/**
 * markerMinOf reads options[1]: a missing or non-numeric value gives 1, and "-2" is raised to 0.
 */
fun markerMaxOf(options: List<String>): Int {
    // The max is built on the min, so the two stay consistent even when options[1] is missing.
    val mn = markerMinOf(options)
    // A missing or non-numeric options[2] takes the min's value, and the result is then lifted to
    // at least the min and at least 1. For ["head", "2"] the max is 2, for ["head", "0", "0"] it
    // is 1, and for ["head", "3", "1"] it is 3.
    return (options.getOrNull(2)?.toIntOrNull() ?: mn).coerceAtLeast(mn.coerceAtLeast(1))
}
