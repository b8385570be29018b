/*
 * Maps the app's concepts to Material outlined icons and, for events, to a tint from OhdColors.
 * OhdIcons holds the named icons. FORM_ICONS lists the picker choices in display order, and
 * FORM_ICONS_BY_KEY indexes that list so formIconByKey can turn a stored key back into an icon.
 * visualFor resolves an event type string in two passes, first by exact match and then by
 * namespace, and iconFor keeps only the icon from that result. No state changes after the index is
 * built once from the list, so a new picker key must be added to FORM_ICONS to be found.
 */
package com.velnomex.connect.ui.icons

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material.icons.outlined.AutoAwesome
import androidx.compose.material.icons.outlined.ChatBubbleOutline
import androidx.compose.material.icons.outlined.Cloud
import androidx.compose.material.icons.outlined.Contacts
import androidx.compose.material.icons.outlined.Description
import androidx.compose.material.icons.outlined.Dns
import androidx.compose.material.icons.outlined.FavoriteBorder
import androidx.compose.material.icons.outlined.FitnessCenter
import androidx.compose.material.icons.outlined.History
import androidx.compose.material.icons.outlined.Home
import androidx.compose.material.icons.outlined.LocalFireDepartment
import androidx.compose.material.icons.outlined.LocalPharmacy
import androidx.compose.material.icons.outlined.Lock
import androidx.compose.material.icons.outlined.Medication
import androidx.compose.material.icons.outlined.MonitorHeart
import androidx.compose.material.icons.outlined.Notifications
import androidx.compose.material.icons.outlined.PersonAdd
import androidx.compose.material.icons.outlined.QrCodeScanner
import androidx.compose.material.icons.outlined.Restaurant
import androidx.compose.material.icons.outlined.Settings
import androidx.compose.material.icons.outlined.Shield
import androidx.compose.material.icons.outlined.Storage
import androidx.compose.material.icons.outlined.Tag
import androidx.compose.material.icons.outlined.Thermostat
import androidx.compose.material.icons.outlined.VerifiedUser
import androidx.compose.material.icons.outlined.Warning
import androidx.compose.material.icons.outlined.WaterDrop
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import com.velnomex.connect.ui.theme.OhdColors

/** The app's icon set, drawn from the Material outlined icons. */
object OhdIcons {
    /**
     * Each property is a getter with no backing field, so every access reads the Material icon
     * again instead of holding a copy in this object; the property names describe the picture, not
     * the Material name behind it.
     */
    val activity: ImageVector get() = Icons.Outlined.MonitorHeart
    /**
     * The outline heart stands for both blood pressure and heart rate in visualFor, where tint is
     * the only thing that tells them apart.
     */
    val heartPulse: ImageVector get() = Icons.Outlined.FavoriteBorder
    val droplets: ImageVector get() = Icons.Outlined.WaterDrop
    val thermometer: ImageVector get() = Icons.Outlined.Thermostat
    val pill: ImageVector get() = Icons.Outlined.Medication
    val pharmacy: ImageVector get() = Icons.Outlined.LocalPharmacy
    val flame: ImageVector get() = Icons.Outlined.LocalFireDepartment
    val dumbbell: ImageVector get() = Icons.Outlined.FitnessCenter
    val utensils: ImageVector get() = Icons.Outlined.Restaurant
    val hash: ImageVector get() = Icons.Outlined.Tag
    val fileText: ImageVector get() = Icons.Outlined.Description
    val sparkles: ImageVector get() = Icons.Outlined.AutoAwesome
    /**
     * shieldCheck and shield are different pictures; the picker key "shield" uses shieldCheck, so
     * changing shield does not alter the picker.
     */
    val shieldCheck: ImageVector get() = Icons.Outlined.VerifiedUser
    val shield: ImageVector get() = Icons.Outlined.Shield
    val alertTriangle: ImageVector get() = Icons.Outlined.Warning
    val bell: ImageVector get() = Icons.Outlined.Notifications
    val database: ImageVector get() = Icons.Outlined.Storage
    val cloud: ImageVector get() = Icons.Outlined.Cloud
    val scanBarcode: ImageVector get() = Icons.Outlined.QrCodeScanner
    val lock: ImageVector get() = Icons.Outlined.Lock
    val messageSquare: ImageVector get() = Icons.Outlined.ChatBubbleOutline
    val contact: ImageVector get() = Icons.Outlined.Contacts
    val server: ImageVector get() = Icons.Outlined.Dns
    val home: ImageVector get() = Icons.Outlined.Home
    val plus: ImageVector get() = Icons.Outlined.Add
    val history: ImageVector get() = Icons.Outlined.History
    val settings: ImageVector get() = Icons.Outlined.Settings
    /**
     * Unlike the aliases below, this capitalised name has no lower-case twin and is not offered in
     * FORM_ICONS.
     */
    val UserPlus: ImageVector get() = Icons.Outlined.PersonAdd

    // The same icons under the capitalised names some callers use.
    @get:JvmName("pillAlias") val Pill get() = pill
    /**
     * On the JVM, Kotlin would name the getters of both heartPulse and HeartPulse getHeartPulse.
     * The JvmName gives each alias its own getter name so the pair can compile side by side.
     */
    @get:JvmName("heartPulseAlias") val HeartPulse get() = heartPulse
    @get:JvmName("pharmacyAlias") val Pharmacy get() = pharmacy
    @get:JvmName("alertTriangleAlias") val AlertTriangle get() = alertTriangle
    @get:JvmName("messageSquareAlias") val MessageSquare get() = messageSquare
    @get:JvmName("fileTextAlias") val FileText get() = fileText
    @get:JvmName("bellAlias") val Bell get() = bell
    @get:JvmName("hashAlias") val Hash get() = hash
    @get:JvmName("lockAlias") val Lock get() = lock
    @get:JvmName("shieldAlias") val Shield get() = shield
}

/** How an event type shows: its icon and the tint it is drawn in. */
data class EventVisual(val icon: ImageVector, val tint: Color)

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
 * Top-level properties start in textual order, so this map must stay below FORM_ICONS or it would
 * read the list before it exists. toMap keeps the last pair when two keys repeat, and the keys
 * listed now are all distinct.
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
    // Every tint below is read from OhdColors through this short local name.
    val c = OhdColors
    // Exact matches are case-sensitive whole strings. "measurement.glucose" matches directly and
    // gives activity in formBlue. "measurement.steps" has no exact entry, so it falls to namespace
    // "measurement" and gives activity in red. When there is no dot, substringBefore returns the
    // whole string, so "food" gives utensils in formOrange. "ohd.sleep" has namespace "ohd", which
    // has no entry, and "" has an empty namespace, so both end at fileText in muted.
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
