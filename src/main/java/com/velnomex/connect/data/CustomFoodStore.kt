package com.velnomex.connect.data

import android.content.Context
import com.velnomex.connect.ui.screens.FoodItem
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/** The foods the user created, kept as one JSON list in the app's preferences. */
object CustomFoodStore {
    private const val KEY = "custom_foods"

    private fun prefs(ctx: Context) = ctx.getSharedPreferences("ohd_food", Context.MODE_PRIVATE)

    fun list(ctx: Context): List<FoodItem> =
        prefs(ctx).getString(KEY, null)?.let { Json.decodeFromString<List<FoodItem>>(it) }.orEmpty()

    /** Adds [item]; a food is found again by its name, so a name already taken is refused. */
    fun add(ctx: Context, item: FoodItem): FoodItem {
        val foods = list(ctx)
        require(foods.none { it.name.equals(item.name, ignoreCase = true) }) { "a food named \"${item.name}\" already exists" }
        prefs(ctx).edit().putString(KEY, Json.encodeToString(foods + item)).commit()
        return item
    }
}
