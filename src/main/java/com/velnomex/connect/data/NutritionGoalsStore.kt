package com.velnomex.connect.data

import android.content.Context
import kotlinx.serialization.Serializable
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/** What the daily energy goal is worked out from. */
@Serializable
data class NutritionProfile(
    val sex: Sex = Sex.Female,
    val ageYears: Int = 35,
    val weightKg: Double = 70.0,
    val heightCm: Double = 170.0,
    /** Multiplies the resting energy: 1.2 sitting … 1.9 very active. */
    val activityFactor: Double = 1.4,
)

/** Daily goals the user set by hand; null keeps the worked-out one. */
@Serializable
data class NutritionOverrides(
    val kcal: Double? = null,
    val proteinG: Double? = null,
    val carbsG: Double? = null,
    val fatG: Double? = null,
)

/** Daily goals, in the order of the nutrition streams: energy (kcal), protein, carbohydrates, fat (g). */
data class NutritionGoals(val kcal: Double, val proteinG: Double, val carbsG: Double, val fatG: Double) {
    fun asList(): List<Double> = listOf(kcal, proteinG, carbsG, fatG)
}

/** The nutrition profile and overrides, kept as JSON in the app's preferences. */
object NutritionGoalsStore {
    private fun prefs(ctx: Context) = ctx.getSharedPreferences("ohd_nutrition_goals", Context.MODE_PRIVATE)

    fun profile(ctx: Context): NutritionProfile =
        prefs(ctx).getString("profile", null)?.let { Json.decodeFromString<NutritionProfile>(it) } ?: NutritionProfile()

    fun overrides(ctx: Context): NutritionOverrides =
        prefs(ctx).getString("overrides", null)?.let { Json.decodeFromString<NutritionOverrides>(it) } ?: NutritionOverrides()

    fun saveProfile(ctx: Context, profile: NutritionProfile) {
        prefs(ctx).edit().putString("profile", Json.encodeToString(profile)).commit()
    }

    fun saveOverrides(ctx: Context, overrides: NutritionOverrides) {
        prefs(ctx).edit().putString("overrides", Json.encodeToString(overrides)).commit()
    }

    /**
     * Energy: resting energy (Mifflin–St Jeor) times the activity factor; protein 0.8 g per kg;
     * carbohydrates 50 % and fat 30 % of the energy (4 and 9 kcal per g). An override wins.
     */
    fun goals(ctx: Context): NutritionGoals {
        val p = profile(ctx)
        val o = overrides(ctx)
        val rest = 10 * p.weightKg + 6.25 * p.heightCm - 5 * p.ageYears + if (p.sex == Sex.Male) 5 else -161
        val kcal = o.kcal ?: (rest * p.activityFactor)
        return NutritionGoals(kcal, o.proteinG ?: (0.8 * p.weightKg), o.carbsG ?: (kcal * 0.5 / 4), o.fatG ?: (kcal * 0.3 / 9))
    }
}
