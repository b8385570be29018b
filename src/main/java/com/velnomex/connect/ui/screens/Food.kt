package com.velnomex.connect.ui.screens

import android.content.Context
import com.velnomex.connect.data.CustomFoodStore
import com.velnomex.connect.data.EventChannelInput
import com.velnomex.connect.data.EventFilter
import com.velnomex.connect.data.EventInput
import com.velnomex.connect.data.OhdEvent
import com.velnomex.connect.data.OhdScalar
import com.velnomex.connect.data.PutEventOutcome
import com.velnomex.connect.data.StorageRepository
import java.util.UUID
import kotlinx.serialization.Serializable
import org.json.JSONObject

/** A food the app knows: its macros per 100 g, its servings (label, grams) and its packaging. */
@Serializable
data class FoodItem(
    val name: String,
    val barcode: String? = null,
    val kcalPer100g: Double,
    val proteinPer100g: Double = 0.0,
    val carbsPer100g: Double = 0.0,
    val fatPer100g: Double = 0.0,
    val servings: List<Pair<String, Double>> = emptyList(),
    val packaging: Packaging? = null,
)

/** The macros of an amount of a food. */
data class ResolvedMacros(val kcal: Int, val proteinG: Double, val carbsG: Double, val fatG: Double)

/** One `ohd.food` entry as the Food screen lists it; [kcal] comes from its correlated energy event. */
data class FoodEntry(
    val ulid: String,
    val correlationId: String?,
    val name: String,
    val timestampMs: Long,
    val grams: Double?,
    val state: String,
    val kcal: Int?,
)

/** The nutrition streams a logged food writes, in the order of [ResolvedMacros]'s members. */
val NUTRITION_EVENT_TYPES: List<String> =
    listOf("nutrition.energy_kcal", "nutrition.protein_g", "nutrition.carbohydrates_g", "nutrition.fat_g")

/** The macros of [g] grams of this food. */
fun FoodItem.macrosFor(g: Double): ResolvedMacros =
    ResolvedMacros((kcalPer100g * g / 100).toInt(), proteinPer100g * g / 100, carbsPer100g * g / 100, fatPer100g * g / 100)

/** "150" for whole grams, "12.5" otherwise. */
fun formatGrams(g: Double): String = if (g % 1.0 == 0.0) g.toLong().toString() else "%.1f".format(g)

/** The event's `value` channel as a number. */
fun OhdEvent.valueReal(): Double? = when (val s = channels.firstOrNull { it.path == "value" }?.scalar) {
    is OhdScalar.Real -> s.v
    is OhdScalar.Int -> s.v.toDouble()
    else -> null
}

private fun OhdEvent.payload(): JSONObject? = payloadJson?.let { runCatching { JSONObject(it) }.getOrNull() }

/** An `ohd.food` event as a [FoodEntry]; null when its descriptor has no name. */
fun OhdEvent.toFoodEntry(kcalByCid: Map<String, Int>): FoodEntry? {
    val p = payload() ?: return null
    val name = p.optString("name").takeIf { it.isNotBlank() } ?: return null
    return FoodEntry(
        ulid, correlationId, name, timestampMs, p.optDouble("grams").takeIf { !it.isNaN() },
        p.optString("state", "eaten"), correlationId?.let { kcalByCid[it] },
    )
}

/** Logs [g] grams of [item] as eaten now. */
fun logFood(item: FoodItem, g: Double, macros: ResolvedMacros): PutEventOutcome =
    putFood(item, g, macros, "eaten", UUID.randomUUID().toString())

/** Logs [g] grams of [item] as started now; a `food.consumption_finished` with [correlationId] ends it. */
fun logFoodStarted(item: FoodItem, g: Double, macros: ResolvedMacros, correlationId: String): PutEventOutcome =
    putFood(item, g, macros, "started", correlationId)

/**
 * An `ohd.food` container (its descriptor keeps the food's per-100 g macros, so a logged food can
 * be found again), then one nutrition event per macro under the same correlation id.
 */
private fun putFood(item: FoodItem, g: Double, macros: ResolvedMacros, state: String, cid: String): PutEventOutcome {
    val now = System.currentTimeMillis()
    val descriptor = JSONObject().put("name", item.name).put("grams", g).put("state", state)
        .put("kcal_100g", item.kcalPer100g).put("protein_100g", item.proteinPer100g)
        .put("carbs_100g", item.carbsPer100g).put("fat_100g", item.fatPer100g).put("barcode", item.barcode)
    val food = EventInput(
        timestampMs = now, eventType = "ohd.food", channels = emptyList(), payloadJson = descriptor.toString(),
        correlationId = cid, isContainer = true,
    )
    val values = listOf(macros.kcal.toDouble(), macros.proteinG, macros.carbsG, macros.fatG)
    val nutrition = NUTRITION_EVENT_TYPES.zip(values).map { (type, v) ->
        EventInput(
            timestampMs = now, eventType = type, channels = listOf(EventChannelInput("value", OhdScalar.Real(v))),
            topLevel = false, correlationId = cid,
        )
    }
    val outcome = StorageRepository.putEvent(food).getOrElse { return it.asOutcome() }
    if (outcome is PutEventOutcome.Error) return outcome
    val written = StorageRepository.putEvents(nutrition, atomic = true).getOrElse { return it.asOutcome() }
    return written.firstOrNull { it is PutEventOutcome.Error } ?: outcome
}

private fun Throwable.asOutcome() = PutEventOutcome.Error("INTERNAL", message ?: this::class.simpleName ?: "")

/** Ends an in-progress food: a `food.consumption_finished` event under its correlation id. */
fun finishConsumption(entry: InProgressFood): PutEventOutcome =
    StorageRepository.putEvent(
        EventInput(
            timestampMs = System.currentTimeMillis(), eventType = "food.consumption_finished", channels = emptyList(),
            correlationId = entry.correlationId,
        ),
    ).getOrElse { it.asOutcome() }

/** The foods the app knows: the custom ones, then those logged (newest first) under other names. */
fun knownFoods(context: Context): List<FoodItem> {
    val logged = StorageRepository.queryEvents(EventFilter(eventTypesIn = listOf("ohd.food"), limit = 500))
        .getOrNull().orEmpty().mapNotNull { ev ->
            val p = ev.payload() ?: return@mapNotNull null
            FoodItem(
                name = p.optString("name").takeIf { it.isNotBlank() } ?: return@mapNotNull null,
                barcode = p.optString("barcode").takeIf { it.isNotBlank() },
                kcalPer100g = p.optDouble("kcal_100g", 0.0), proteinPer100g = p.optDouble("protein_100g", 0.0),
                carbsPer100g = p.optDouble("carbs_100g", 0.0), fatPer100g = p.optDouble("fat_100g", 0.0),
            )
        }
    return (CustomFoodStore.list(context) + logged).distinctBy { it.name }
}

/** The known food named [name], or null. */
fun foodByName(name: String, context: Context): FoodItem? = knownFoods(context).firstOrNull { it.name == name }
