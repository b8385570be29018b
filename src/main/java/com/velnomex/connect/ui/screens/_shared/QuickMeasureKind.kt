package com.velnomex.connect.ui.screens._shared

/** A measurement that Home can open the log screen with. */
enum class QuickMeasureKind { BloodPressure, Glucose, BodyWeight, BodyTemperature }
