/*
 * Holds one field row's settings as editable text and converts it to and from FormField. toField
 * trims the text, parses the numbers and drops any settings the chosen kind does not use.
 * fromField turns a stored field back into editable strings, and blank seeds a new row.
 */
package com.velnomex.connect.ui.screens

import com.velnomex.connect.data.FieldKind
import com.velnomex.connect.data.FieldOption
import com.velnomex.connect.data.FormField
import com.velnomex.connect.data.slugify

/**
 * One in-progress field row in the builder. Mirrors [FormField] but holds the raw text
 * the user is editing as strings.
 */
internal data class FieldDraft(
    val name: String,
    val path: String,
    val pathTouched: Boolean,
    val kind: FieldKind,
    val channel: String?,
    val channelUnit: String?,
    val unit: String,
    val options: List<FieldOption>,
    val min: String,
    val max: String,
    val step: String,
    val required: Boolean,
    val notes: String,
    val image: String,
) {
    /**
     * Unparseable min, max or step text becomes null. Min and max are kept only for Slider and
     * Marker, and step only for Slider. Image is kept only for Marker and Area, with blank falling
     * back to "head". A blank channel becomes null.
     */
    fun toField(): FormField {
        val cleanName = name.trim()
        // An empty or whitespace path is replaced by slugify of the name, so a row never leaves
        // without a path.
        val cleanPath = path.trim().ifBlank { slugify(name) }
        return FormField(
            name = cleanName,
            path = cleanPath,
            kind = kind,
            channel = channel?.takeIf { it.isNotBlank() },
            unit = unit.trim().takeIf { it.isNotEmpty() && kind in UNIT_KINDS },
            options = if (kind in OPTION_KINDS) options.filter { it.label.isNotBlank() } else emptyList(),
            min = min.toDoubleOrNull().takeIf { kind == FieldKind.Slider || kind == FieldKind.Marker },
            max = max.toDoubleOrNull().takeIf { kind == FieldKind.Slider || kind == FieldKind.Marker },
            step = step.toDoubleOrNull().takeIf { kind == FieldKind.Slider },
            required = required,
            notes = notes.trim().takeIf { it.isNotEmpty() },
            image = image.takeIf { kind == FieldKind.Marker || kind == FieldKind.Area }
                ?.ifBlank { "head" },
        )
    }

    companion object {
        /**
         * pathTouched is true only for a non-blank path that differs from slugify of the name, so
         * a slug-equal path counts as untouched. A missing or blank image reopens as "head".
         */
        fun fromField(f: FormField) = FieldDraft(
            name = f.name,
            path = f.path,
            pathTouched = f.path.isNotBlank() && f.path != slugify(f.name),
            kind = f.kind,
            channel = f.channel,
            channelUnit = f.unit,
            unit = f.unit ?: "",
            options = f.options,
            min = f.min?.fmtCount() ?: "",
            max = f.max?.fmtCount() ?: "",
            step = f.step?.toString() ?: "",
            required = f.required,
            notes = f.notes ?: "",
            image = f.image?.ifBlank { "head" } ?: "head",
        )

        fun blank() = FieldDraft(
            name = "", path = "", pathTouched = false, kind = FieldKind.Real,
            channel = null, channelUnit = null, unit = "", options = emptyList(),
            min = "", max = "", step = "", required = false, notes = "", image = "head",
        )
    }
}
