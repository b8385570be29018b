package com.velnomex.connect.ui.screens._shared

import org.json.JSONArray

/** A quick-log tile on Home: [kind] names the [QuickMeasureKind] the log screen opens with. */
data class HomeFavourite(val label: String, val kind: String)

/** Favourites from their stored JSON (`[{"label":…,"kind":…}]`); none stored gives the quick measurements. */
fun decodeHomeFavourites(json: String?): List<HomeFavourite> {
    if (json == null) return QuickMeasureKind.entries.map { HomeFavourite(it.label, it.name) }
    val arr = JSONArray(json)
    return (0 until arr.length()).map { arr.getJSONObject(it).let { o -> HomeFavourite(o.getString("label"), o.getString("kind")) } }
}
