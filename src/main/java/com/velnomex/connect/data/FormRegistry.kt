package com.velnomex.connect.data

import android.content.Context
import org.json.JSONObject

/**
 * Lookup over the built-in [FormCatalog] **plus** the user's custom forms
 * persisted by [FormStore].
 *
 * Two families of resolver live here:
 *
 * - The context-free lookups ([byId], [forKind], [forEvent]) which only
 *   consult the built-in catalog.
 * - The Context-accepting overloads ([all], [byId], [forKind], [forEvent]) which
 *   additionally merge the user's saved custom forms (via [FormStore]) into the
 *   searched set.
 */
object FormRegistry {

    /** Built-in form definitions. */
    val all: List<FormDef> = FormCatalog.MEASUREMENTS + FormCatalog.MEDICATION +
        FormCatalog.DIAGNOSIS + FormCatalog.FACT + FormCatalog.SYMPTOMS +
        FormCatalog.NOTE

    /** Forms filtered by [FormEntryKind], or empty if none match. Built-ins only. */
    fun forKind(kind: FormEntryKind): List<FormDef> = all.filter { it.kind == kind }

    /**
     * With duplicate ids, the first one in catalog order wins.
     */
    fun byId(id: String): FormDef? = all.firstOrNull { it.id == id }

    /** Primary registered form for a `event_type`, or null if unknown. Built-ins only. */
    fun forEvent(eventType: String): FormDef? {
        // Built-in catalog first.
        all.firstOrNull { it.eventType == eventType }?.let { return it }

        // Medication: treat any clinical.prescription / medication.* as Medication form.
        if (eventType == "clinical.prescription" || eventType.startsWith("medication.")) {
            return FormCatalog.MEDICATION
        }

        // Profile-typed events.
        if (eventType == "profile.condition") return FormCatalog.DIAGNOSIS
        // This must stay after the `profile.condition` check, or conditions would resolve to the
        // fact form.
        if (eventType.startsWith("profile.")) return FormCatalog.FACT

        // Symptom-typed events get a symptom form labelled from the event type.
        if (eventType.startsWith("symptom.")) {
            // For example, "symptom.sore_throat" gives a form labelled "Sore throat".
            return FormCatalog.symptom(prettyMember(eventType))
        }

        return null
    }

    /**
     * With no '.', the whole string is kept.
     */
    private fun prettyMember(t: String): String =
        t.substringAfterLast('.').replace('_', ' ').replaceFirstChar { it.uppercase() }

    // ── Context-accepting overloads (built-ins + user custom forms) ────────

    /** Every form available to the user: built-ins followed by custom forms. */
    fun all(ctx: Context): List<FormDef> = all + FormStore.load(ctx).map(FormSpec::toFormDef)

    /** Resolve a form by id across built-ins and the user's custom forms. */
    fun byId(ctx: Context, id: String): FormDef? = all(ctx).firstOrNull { it.id == id }

    /** All forms of a [FormEntryKind] (built-ins + custom). */
    fun forKind(ctx: Context, kind: FormEntryKind): List<FormDef> =
        all(ctx).filter { it.kind == kind }

    /**
     * Primary form for an `event_type`. Matches a built-in form first, then any
     * custom form whose `event_type` matches; falls back to the context-free
     * [forEvent] for the medication / diagnosis / fact / symptom mappings.
     */
    fun forEvent(ctx: Context, eventType: String): FormDef? {
        // Built-ins come first in `all(ctx)`, so a built-in form shadows a custom form sharing its
        // `event_type`.
        all(ctx).firstOrNull { it.eventType == eventType }?.let { return it }
        return forEvent(eventType)
    }

    /**
     * Resolve the form for a fetched [event], honouring `ohd.form_submitted`
     * events: their `payload_json` carries the originating `form_id`, which is
     * looked up first. Any non-form event, or a form event the id can't
     * resolve, falls back to the event-type-based [forEvent].
     */
    fun forEvent(ctx: Context, event: OhdEvent): FormDef? {
        if (event.eventType == "ohd.form_submitted") {
            // A missing `form_id` comes back from `optString` as an empty string, and malformed
            // JSON is caught to null; both end as null here, so neither throws.
            val formId = event.payloadJson
                ?.let { runCatching { JSONObject(it).optString("form_id") }.getOrNull() }
                ?.takeIf { it.isNotBlank() }
            if (formId != null) {
                // An id that matches no built-in or custom form falls through to the event-type
                // lookup rather than returning null.
                byId(ctx, formId)?.let { return it }
            }
        }
        return forEvent(ctx, event.eventType)
    }
}

/**
 * [toFormDef] — adapts a [FormSpec] onto the generic catalogue render contract
 * ([FormDef]): the field set maps onto [CatField]s ([toCatField]), the event type
 * is derived from the spec's kind + slugified name, and the submit closure turns
 * the edited values into either a batch of direct events (measurement /
 * medication) or a single aggregate event (everything else).
 */
fun FormSpec.toFormDef(): FormDef {
    val slug = slugify(name)
    // This is exhaustive without an else, so a new FormEntryKind must be given a prefix here.
    val eventType = when (kind) {
        FormEntryKind.SYMPTOM -> "symptom.$slug"
        FormEntryKind.FACT, FormEntryKind.DIAGNOSIS -> "profile.$slug"
        FormEntryKind.NOTE -> "note.$slug"
        FormEntryKind.MEASUREMENT, FormEntryKind.MEDICATION -> "form.$slug"
    }
    val catFields = fields.map { f -> f.toCatField() }

    return FormDef(
        id = id,
        kind = kind,
        name = name,
        eventType = eventType,
        provider = "You",
        fields = catFields,
        submit = { v, caseId ->
            val now = System.currentTimeMillis()
            // Keyed by field path. Blank values are omitted. Option values are
            // resolved label → stored value; a reply with no matching label passes
            // through verbatim.
            val resolved = fields.mapNotNull { f ->
                val typed = v[f.path]?.takeIf { it.isNotBlank() } ?: return@mapNotNull null
                val stored = if (f.options.isEmpty()) typed
                             else f.options.find { (it.label.ifBlank { it.value }) == typed }?.value ?: typed
                f.path to stored
            }.toMap()

            if (eventType.startsWith("form.")) {
                // MEASUREMENT / MEDICATION: one direct scalar event per recorded
                // field, plus the form-submitted record carrying the answers.
                val directEvents = fields.mapNotNull { f ->
                    val raw = resolved[f.path] ?: return@mapNotNull null
                    val scalar: OhdScalar = when (f.kind) {
                        // A comma decimal is accepted ("3,5" becomes 3.5). Unparsable text is
                        // recorded as 0.0, not as text.
                        FieldKind.Real, FieldKind.Slider -> OhdScalar.Real(raw.replace(',', '.').toDoubleOrNull() ?: 0.0)
                        // A non-integer reply is kept as a Text scalar instead of failing.
                        FieldKind.Int -> raw.toLongOrNull()?.let { OhdScalar.Int(it) } ?: OhdScalar.Text(raw)
                        // Only "Yes" in any case, or exactly "true", counts as true. Every other
                        // reply, including "No", is false.
                        FieldKind.Bool -> OhdScalar.Bool(raw.equals("Yes", ignoreCase = true) || raw == "true")
                        else -> OhdScalar.Text(raw)
                    }
                    // The declared unit is only recorded for numeric scalars
                    // (Real / Int); it is passed on as written.
                    val inputUnit = f.unit?.takeIf { it.isNotBlank() && (scalar is OhdScalar.Real || scalar is OhdScalar.Int) }
                    EventInput(
                        now, null, null, null,
                        f.channel?.takeIf { it.isNotBlank() } ?: "$eventType.${f.path}",
                        listOf(EventChannelInput(path = "value", scalar = scalar)),
                        null, null, null, null, null, null, false,
                        inputUnit = inputUnit,
                    )
                }
                // If a field's path is also "case_id", the case id overwrites that answer, because
                // the right-hand map wins.
                val answers = resolved + (caseId?.let { mapOf("case_id" to it) } ?: emptyMap())
                FormSubmit.Batch(formSubmittedEvents(id, name, answers, directEvents, now))
            } else {
                val channels = fields.mapNotNull { f ->
                    val raw = resolved[f.path] ?: return@mapNotNull null
                    val scalar: OhdScalar = when (f.kind) {
                        FieldKind.Real, FieldKind.Slider -> OhdScalar.Real(raw.replace(',', '.').toDoubleOrNull() ?: 0.0)
                        FieldKind.Int -> raw.toLongOrNull()?.let { OhdScalar.Int(it) } ?: OhdScalar.Text(raw)
                        FieldKind.Bool -> OhdScalar.Bool(raw.equals("Yes", ignoreCase = true) || raw == "true")
                        else -> OhdScalar.Text(raw)
                    }
                    EventChannelInput(path = f.path, scalar = scalar)
                } + listOfNotNull(caseId?.let { EventChannelInput("case_id", OhdScalar.Text(it)) })
                FormSubmit.Put(EventInput(timestampMs = now, eventType = eventType, channels = channels))
            }
        },
        // preview: when the form declares a `summaryTemplate`, render it
        // ([renderSummaryTemplate]); otherwise the generic "value · value" join.
        preview = { vals ->
            val tmpl = summaryTemplate
            if (tmpl != null) renderSummaryTemplate(tmpl, fields, vals, ::shownValue)
            else fields.mapNotNull { f -> vals[f.path]?.takeIf { it.isNotBlank() }?.let { shownValue(f, it) } }
                .joinToString(" · ")
        },
        hint = fields.joinToString(" · ") { it.name }.ifBlank { null },
        iconKey = icon,
        accentHex = accent,
    )
}

/**
 * Per-field human text for the summary: markers and areas go through their
 * readable labels, a swatch shows the matching option's label, and everything
 * else shows the value followed by the field's unit, if any.
 */
private fun shownValue(f: FormField, v: String): String = when (f.kind) {
    FieldKind.Marker -> markerSpots(v).orEmpty()
    FieldKind.Area -> areaLabel(v).orEmpty()
    // A swatch value may arrive as either the stored value or the label.
    FieldKind.Swatch -> f.options.find { it.value == v || it.label == v }?.let { it.label.ifBlank { it.value } } ?: v
    else -> v + (f.unit?.let { " $it" } ?: "")
}

/**
 * Renders a form's `summaryTemplate`: each `{path}` reference is replaced by that
 * field's shown value ([shown]); an unknown or unanswered reference collapses to
 * an empty string. When references exist but none of them was answered, the
 * whole result is empty.
 */
private fun renderSummaryTemplate(
    template: String,
    fields: List<FormField>,
    vals: Map<String, String>,
    shown: (FormField, String) -> String,
): String {
    val byPath = fields.associateBy { it.path }
    val placeholder = Regex("""\{([^{}]+)\}""")
    var referenced = 0
    var filled = 0
    val out = placeholder.replace(template) { m ->
        val path = m.groupValues[1].trim()
        // An unknown path is not counted as referenced. A template with only unknown references
        // keeps its literal text.
        val f = byPath[path] ?: return@replace ""
        referenced++
        val v = vals[path]?.takeIf { it.isNotBlank() } ?: return@replace ""
        shown(f, v).ifBlank { return@replace "" }.also { filled++ }
    }
    return when {
        // Literal template text is dropped too, so a template whose known references are all
        // unanswered yields nothing rather than bare separators.
        referenced > 0 && filled == 0 -> ""
        else -> out.trim()
    }
}

private fun FormField.toCatField(): CatField = CatField(
    key = path, // the value-key the save closure reads is the leaf path
    label = name,
    path = path,
    kind = when (kind) {
        FieldKind.Real, FieldKind.Slider, FieldKind.Int -> CatFieldKind.NUMBER
        FieldKind.Bool, FieldKind.Radio, FieldKind.Select, FieldKind.Checkboxes -> CatFieldKind.CHIPS
        FieldKind.Marker -> CatFieldKind.MARKER
        FieldKind.Area -> CatFieldKind.AREA
        FieldKind.Swatch -> CatFieldKind.SWATCH
        FieldKind.Text, FieldKind.Date, FieldKind.Time -> CatFieldKind.TEXT
    },
    // Choice kinds carry the option labels; a marker carries its image and the
    // lower / upper bounds, an area its image.
    options = when (kind) {
        FieldKind.Bool -> listOf("Yes", "No")
        // Bounds are derived so that upper ≥ lower and upper ≥ 1. Lower is min or 1, floored at 0;
        // upper is max or lower, raised to at least max(lower, 1). With no min or max this gives
        // 1..1, min 3 with max 2 gives 3..3, and min 0 alone gives 0..1.
        FieldKind.Marker -> listOf(image ?: "head",
            (min?.toInt() ?: 1).coerceAtLeast(0).toString(),
            (max?.toInt() ?: (min?.toInt() ?: 1).coerceAtLeast(0))
                .coerceAtLeast((min?.toInt() ?: 1).coerceAtLeast(0).coerceAtLeast(1)).toString())
        FieldKind.Area -> listOf(image ?: "head")
        FieldKind.Swatch -> options.map { it.label.ifBlank { it.value } }
        FieldKind.Radio, FieldKind.Select, FieldKind.Checkboxes -> options.map { it.label.ifBlank { it.value } }
        else -> emptyList()
    },
    optionColors = if (kind == FieldKind.Swatch) options.map { it.color ?: "" } else emptyList(),
    required = required,
)
