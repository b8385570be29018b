package com.velnomex.connect.ui.screens

/** One ingredient row. */
internal data class Ingredient(
    var name: String = "",
    var amount: String = "",
    var unit: String = "mg",
)
