package com.velnomex.connect.ui.icons

import androidx.compose.ui.graphics.vector.ImageVector
import com.velnomex.connect.ui.theme.OhdColors

/**
 * Form-editor icon picker list — keeps the keys + ImageVector pairs in
 * one place.
 */
val FORM_ICONS: List<Pair<String, ImageVector>> = listOf(
    "activity"    to OhdIcons.activity,
    "heart"       to OhdIcons.heartPulse,
    "droplet"     to OhdIcons.droplets,
    "thermometer" to OhdIcons.thermometer,
    "pill"        to OhdIcons.pill,
    "pharmacy"    to OhdIcons.pharmacy,
    "flame"       to OhdIcons.flame,
    "dumbbell"    to OhdIcons.dumbbell,
    "utensils"    to OhdIcons.utensils,
    "hash"        to OhdIcons.hash,
    "file"        to OhdIcons.fileText,
    "sparkles"    to OhdIcons.sparkles,
    "shield"      to OhdIcons.shieldCheck,
    "alert"       to OhdIcons.alertTriangle,
    "bell"        to OhdIcons.bell,
    "database"    to OhdIcons.database,
    "cloud"       to OhdIcons.cloud,
    "scan"        to OhdIcons.scanBarcode,
    "lock"        to OhdIcons.lock,
    "message"     to OhdIcons.messageSquare,
    "contact"     to OhdIcons.contact,
    "server"      to OhdIcons.server,
)

/**
 * Built once from FORM_ICONS; if a key appears twice, toMap keeps the later pair. Keys are
 * persisted with forms, so renaming or removing one here makes formIconByKey return null for forms
 * that saved the old key.
 */
private val FORM_ICONS_BY_KEY: Map<String, ImageVector> =
    FORM_ICONS.toMap()

/** Look up a form-icon ImageVector by its stored key string. Returns
 *  null when the key is null or not in the catalog. */
fun formIconByKey(key: String?): ImageVector? =
    key?.let { FORM_ICONS_BY_KEY[it] }

/**
 * Event-type → icon + tint mapping. Exact event types are matched first;
 * anything else falls back on its namespace (the segment before the
 * first '.').
 */
fun visualFor(eventType: String): EventVisual {
    val c = OhdColors
    // Exact types win over the namespace fallback. For example, "measurement.glucose" gets
    // formBlue, while an unlisted "measurement.steps" falls to the red activity icon. A type with
    // no '.' is used whole as its namespace, so "food" matches the "food" branch. There is no
    // "ohd" namespace branch, so an unlisted "ohd.x" and the empty string both get the muted
    // fileText icon. Any new exact type must be listed here to override its namespace default.
    return when (eventType) {
        // measurement → numeric tracker readings
        "measurement.glucose"        -> EventVisual(OhdIcons.activity,      c.formBlue)
        "measurement.body_weight"    -> EventVisual(OhdIcons.activity,      c.formTeal)
        "measurement.weight"         -> EventVisual(OhdIcons.activity,      c.formTeal)
        "measurement.body_temperature" -> EventVisual(OhdIcons.thermometer, c.red)
        "measurement.temperature"    -> EventVisual(OhdIcons.thermometer,   c.red)
        "measurement.blood_pressure" -> EventVisual(OhdIcons.heartPulse,    c.formRose)
        "measurement.heart_rate"     -> EventVisual(OhdIcons.heartPulse,    c.red)
        "measurement.spo2"           -> EventVisual(OhdIcons.heartPulse,    c.formBlue)
        "measurement.pain"           -> EventVisual(OhdIcons.thermometer,   c.warn)
        "measurement.urine_strip"    -> EventVisual(OhdIcons.activity,      c.formLime)

        // Food
        "ohd.food"                   -> EventVisual(OhdIcons.utensils,      c.formOrange)

        // Form-submitted
        "ohd.form_submitted"         -> EventVisual(OhdIcons.activity,      c.formLime)

        // ohd.* intake events
        "ohd.blood_pressure"         -> EventVisual(OhdIcons.heartPulse,    c.formRose)
        "ohd.dose_taken"             -> EventVisual(OhdIcons.pill,          c.formPurple)

        else -> {
            // Namespace fallback: switch on the leading segment.
            when (eventType.substringBefore('.', eventType)) {
                "measurement" -> EventVisual(OhdIcons.activity,    c.red)
                "medication"  -> EventVisual(OhdIcons.pill,        c.formPurple)
                "food"        -> EventVisual(OhdIcons.utensils,    c.formOrange)
                "activity"    -> EventVisual(OhdIcons.dumbbell,    c.success)
                "symptom"     -> EventVisual(OhdIcons.thermometer, c.warn)
                "profile"     -> EventVisual(OhdIcons.heartPulse,  c.red)
                "emergency"   -> EventVisual(OhdIcons.shieldCheck, c.red)
                "clinical"    -> EventVisual(OhdIcons.fileText,    c.red)
                else          -> EventVisual(OhdIcons.fileText,    c.muted)
            }
        }
    }
}

/** Convenience accessor when the caller only needs the icon. */
fun iconFor(eventType: String): ImageVector = visualFor(eventType).icon
