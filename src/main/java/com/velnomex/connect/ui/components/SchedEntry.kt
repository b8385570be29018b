package com.velnomex.connect.ui.components

/** Form state for a schedule entry. */
internal data class SchedEntry(
    val basis: Basis = Basis.Time,
    val timeMode: TimeMode = TimeMode.ExactTimes,
    val timesN: Int = 1,
    val customHours: String = "",
    val intervalN: String = "1",
    val intervalUnit: IntervalUnit = IntervalUnit.Week,
    val timeOfDay: TimeOfDay = TimeOfDay.Morning,
    val mealWhich: MealChoice = MealChoice.First,
    val mealRel: Relation = Relation.With,
    val activityTrigger: ActTrigger = ActTrigger.AfterWaking,
    val wakeIfSleep: Boolean = false,
    val symptom: String = "headache",
    val severity: String = "any",
    val metric: String = "glucose",
    val overOn: Boolean = true,
    val over: String = "14",
    val underOn: Boolean = false,
    val under: String = "3.8",
    val notifyOnEnd: Boolean = false,
)
