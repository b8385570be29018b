package com.velnomex.connect.ui.components

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import com.velnomex.connect.data.FormDef
import com.velnomex.connect.data.FormRegistry
import com.velnomex.connect.ui.icons.formIconByKey
import com.velnomex.connect.ui.screens.parseHex

/**
 * A log-form entry: form glyph + name + provider · kind, with a live
 * interpretation row (`value`).
 *
 * [meta] is the trailing text, [sub] the detail under the name, [value] the
 * readable line; each falls back to what [def] derives from [values].
 */
@Composable
fun FormPreview(
    def: FormDef,
    values: Map<String, String>,
    meta: String? = null,
    sub: String? = null,
    value: String? = null,
    label: String? = null,
    accent: Color? = null,
    icon: ImageVector? = null,
    onTap: (() -> Unit)? = null,
    onEdit: (() -> Unit)? = null,
) {
    // Each explicit argument wins over what def derives. A blank result, given or derived, is
    // passed as null rather than as an empty string.
    OhdValueRow(
        label = label ?: def.name,
        hint = sub ?: "${def.provider} · ${def.kind.label}",
        value = (value ?: def.preview.invoke(values)).ifBlank { null },
        meta = meta,
        origin = def.eventType,
        iconVec = icon ?: formIconByKey(def.iconKey),
        iconBg = accent ?: parseHex(def.accentHex),
        onClick = onTap,
        onEdit = onEdit,
    )
}

/**
 * The preview keyed by event type. Falls back to a plain row for event types
 * with no registered [FormDef].
 */
@Composable
fun FormPreview(
    eventType: String,
    values: Map<String, String>,
    meta: String? = null,
    sub: String? = null,
    value: String? = null,
    label: String? = null,
    onTap: (() -> Unit)? = null,
    onEdit: (() -> Unit)? = null,
) {
    // Null here means the event type has no registered form; the else branch handles that.
    val def = FormRegistry.forEvent(eventType)
    // Unregistered label example: "x.blood_pressure" becomes "Blood pressure". The value is the
    // first non-blank entry, in the map's iteration order.
    if (def != null) {
        // Unlike the FormDef overload, icon and accent always come from the form and cannot be
        // overridden.
        OhdValueRow(
            label = label ?: def.name,
            hint = sub ?: "${def.provider} · ${def.kind.label}",
            value = (value ?: def.preview.invoke(values)).ifBlank { null },
            meta = meta,
            origin = def.eventType,
            iconVec = formIconByKey(def.iconKey),
            iconBg = parseHex(def.accentHex),
            onClick = onTap,
            onEdit = onEdit,
        )
    } else {
        // Unregistered event type: keep everything but the form-specific icon/accent.
        OhdValueRow(
            label = label ?: eventType.substringAfterLast('.').replace('_', ' ').replaceFirstChar { it.uppercase() },
            hint = sub,
            value = value ?: values.values.firstOrNull { it.isNotBlank() },
            meta = meta,
            origin = eventType,
            onClick = onTap,
            onEdit = onEdit,
        )
    }
}

/**
 * The preview of a measurement route: [title] over its [provenanceLine], [hint] as the value and
 * [lastInstanceLabel] at the right; [onSchedule] edits its schedule. A route that is a registered
 * event type shows that form's icon.
 */
@Composable
@JvmName("FormPreviewOfRoute") // the same JVM signature as the event-type overload
fun FormPreview(
    route: String,
    rows: Map<String, String>,
    lastInstanceLabel: String,
    provenanceLine: String,
    hint: String,
    title: String,
    onClick: () -> Unit,
    onSchedule: (() -> Unit)? = null,
) = FormPreview(
    eventType = route,
    values = rows,
    meta = lastInstanceLabel.ifBlank { null },
    sub = provenanceLine,
    value = hint.ifBlank { null },
    label = title,
    onTap = onClick,
    onEdit = onSchedule,
)
