package com.velnomex.connect.ui.screens.settings

/** Sub-screen targets owned by the Settings tab. */
enum class SettingsDestination {
    /**
     * Declaration order fixes each ordinal and the order of entries.
     */
    Storage,
    Access,
    Devices,
    Forms,
    Food,
    NutritionGoals,
    HealthProfile,
    Contacts,
    HealthConnect,
    Activities,
    Reminders,
    Automations,
    Cord,
    About,
}
