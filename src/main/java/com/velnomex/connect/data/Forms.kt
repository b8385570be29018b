package com.velnomex.connect.data

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

/** A form's answers, keyed by field key. */
typealias FormValues = Map<String, String>

/** What a submitted form asks the app to do: write one event, write a batch, or call a tool. */
sealed interface FormSubmit {
    data class Put(val event: EventInput) : FormSubmit
    data class Batch(val events: List<EventInput>) : FormSubmit
    data class Tool(val name: String, val body: JSONObject) : FormSubmit
}

/** How a catalogue field is edited. */
enum class CatFieldKind { NUMBER, CHIPS, TEXT, SCHEDULE, SWATCH, MARKER, AREA }

/**
 * One field of a catalogue form. [key] is the key of its answer in [FormValues]; [options] are the
 * chip labels (or a marker's image and bounds), [optionColors] the swatch colours beside them.
 */
data class CatField(
    val key: String,
    val label: String,
    val path: String,
    val kind: CatFieldKind,
    val options: List<String> = emptyList(),
    val optionColors: List<String> = emptyList(),
    val required: Boolean = true,
    val default: String? = null,
    /** The canonical stream the value is written to, when it has one. */
    val standardStream: String? = null,
)

/** How an authored (custom) form field is edited. */
enum class FieldKind { Real, Slider, Int, Bool, Radio, Select, Checkboxes, Marker, Area, Swatch, Text, Date, Time }

/** One selectable option: the shown [label], the stored [value] and a swatch [color]. */
data class FieldOption(val label: String, val value: String, val color: String? = null)

/** A form the user authored in the form builder. */
data class FormSpec(
    val id: String,
    val name: String,
    val kind: FormEntryKind,
    val fields: List<FormField>,
    /** `{path}` placeholders rendered into the entry summary; null for the plain join. */
    val summaryTemplate: String? = null,
    val icon: String? = null,
    val accent: String? = null,
)

/**
 * Lowercase slug of [s]: each run of characters outside a-z and 0-9 becomes one underscore, edge
 * underscores are trimmed, and a name with nothing left gives "field".
 */
fun slugify(s: String): String = s.lowercase().replace(Regex("[^a-z0-9]+"), "_").trim('_').ifEmpty { "field" }

/** The user's custom forms, kept as one JSON array in private preferences. */
object FormStore {
    private const val KEY = "forms_v1"

    private fun prefs(ctx: Context) = ctx.applicationContext.getSharedPreferences("ohd_forms", Context.MODE_PRIVATE)

    fun load(ctx: Context): List<FormSpec> {
        val arr = JSONArray(prefs(ctx).getString(KEY, null) ?: return emptyList())
        return (0 until arr.length()).map { specOf(arr.getJSONObject(it)) }
    }

    /** Adds [spec], or replaces the stored form with the same id in place. */
    fun save(ctx: Context, spec: FormSpec) {
        val all = load(ctx)
        write(ctx, if (all.any { it.id == spec.id }) all.map { if (it.id == spec.id) spec else it } else all + spec)
    }

    fun delete(ctx: Context, id: String) = write(ctx, load(ctx).filterNot { it.id == id })

    private fun write(ctx: Context, specs: List<FormSpec>) {
        val arr = JSONArray()
        specs.forEach { arr.put(jsonOf(it)) }
        prefs(ctx).edit().putString(KEY, arr.toString()).apply()
    }

    private fun jsonOf(s: FormSpec) = JSONObject()
        .put("id", s.id).put("name", s.name).put("kind", s.kind.name)
        .put("summary_template", s.summaryTemplate).put("icon", s.icon).put("accent", s.accent)
        .put("fields", JSONArray(s.fields.map { f ->
            JSONObject().put("name", f.name).put("path", f.path).put("kind", f.kind.name)
                .put("channel", f.channel).put("unit", f.unit)
                .put("options", JSONArray(f.options.map { JSONObject().put("label", it.label).put("value", it.value).put("color", it.color) }))
                .put("min", f.min).put("max", f.max).put("step", f.step).put("required", f.required)
                .put("notes", f.notes).put("image", f.image)
        }))

    private fun specOf(o: JSONObject): FormSpec {
        val fields = o.getJSONArray("fields")
        return FormSpec(
            id = o.getString("id"),
            name = o.getString("name"),
            kind = FormEntryKind.valueOf(o.getString("kind")),
            fields = (0 until fields.length()).map { i ->
                val f = fields.getJSONObject(i)
                val opts = f.getJSONArray("options")
                FormField(
                    name = f.getString("name"),
                    path = f.getString("path"),
                    kind = FieldKind.valueOf(f.getString("kind")),
                    channel = f.str("channel"),
                    unit = f.str("unit"),
                    options = (0 until opts.length()).map { j ->
                        opts.getJSONObject(j).let { FieldOption(it.getString("label"), it.getString("value"), it.str("color")) }
                    },
                    min = f.num("min"),
                    max = f.num("max"),
                    step = f.num("step"),
                    required = f.optBoolean("required"),
                    notes = f.str("notes"),
                    image = f.str("image"),
                )
            },
            summaryTemplate = o.str("summary_template"),
            icon = o.str("icon"),
            accent = o.str("accent"),
        )
    }

    private fun JSONObject.str(k: String): String? = if (isNull(k)) null else getString(k)
    private fun JSONObject.num(k: String): Double? = if (isNull(k)) null else getDouble(k)
}
