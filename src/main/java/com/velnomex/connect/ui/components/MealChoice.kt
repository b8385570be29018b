/*
 * Five meal timing choices, each holding only its display label.
 */
package com.velnomex.connect.ui.components

internal enum class MealChoice(val label: String) {
    First("first food"), Each("every meal"),
    Breakfast("breakfast"), Lunch("lunch"), Dinner("dinner"),
}
