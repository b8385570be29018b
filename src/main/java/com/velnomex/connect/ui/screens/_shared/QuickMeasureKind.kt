package com.velnomex.connect.ui.screens._shared

/** A measurement that Home can open the log screen with. */
enum class QuickMeasureKind(val label: String) {
    BloodPressure("Blood pressure"),
    Glucose("Glucose"),
    BodyWeight("Weight"),
    BodyTemperature("Temperature"),
}
