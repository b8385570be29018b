package com.velnomex.connect.data

/** A complete authored form: identity + metadata + fields + build/preview. */
data class FormDef(
    val id: String,
    val kind: FormEntryKind,
    val name: String,
    val eventType: String,
    val provider: String,
    val fields: List<CatField>,
    val submit: (Map<String, String>, String?) -> FormSubmit,
    val preview: (Map<String, String>) -> String,
    /** A short one-line summary of what this form tracks. */
    val hint: String? = null,
    /** True for a not-yet-ready form. */
    val isStub: Boolean = false,
    /** Per-form tile icon key; null when the form has none. */
    val iconKey: String? = null,
    /** Per-form accent as a hex color string; null when the form has none. */
    val accentHex: String? = null,
)
