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
    fun all(ctx: Context): List<FormDef> = all + FormStore.load(ctx).map(::toFormDef)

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
