/*
 * Defines every navigation destination as a singleton object of a sealed class, whose `route` is
 * the exact pattern `OhdNavHost` registers. Routes with path placeholders or query arguments carry
 * builder functions that substitute values through `enc`, URL-encoding them first. The builders'
 * output must match how `OhdNavHost` declares each pattern; for example, `LogFoodSearch` and
 * `FormBuilder` are registered with a query argument appended to `route`. Because the class is
 * sealed with only object members, a `when` over `OhdRoute` values can be exhaustive.
 */
package com.velnomex.connect.ui.nav

import java.net.URLEncoder

/**
 * Every destination of the app's navigation graph. [route] is the pattern the destination is
 * registered under; the builders fill in its arguments, URL-encoded (the destinations decode them).
 */
sealed class OhdRoute(val route: String) {
    object Home : OhdRoute("home")
    object History : OhdRoute("history")
    object Notifications : OhdRoute("notifications")
    object CordChat : OhdRoute("cord/chat")

    object LogMeasurement : OhdRoute("log/measurement")
    object LogSymptom : OhdRoute("log/symptom")
    object LogMedication : OhdRoute("log/medication")
    object MedicationLibrary : OhdRoute("medication/library")
    object LogFood : OhdRoute("log/food")
    object LogFoodSearch : OhdRoute("log/food/search") {
        /**
         * Example: `withPrefill("rice & beans")` gives "log/food/search?prefill=rice+%26+beans",
         * because form encoding turns a space into "+" and "&" into "%26".
         */
        fun withPrefill(q: String): String = "$route?prefill=${enc(q)}"
    }
    object LogFoodCreate : OhdRoute("log/food/create") {
        fun withPrefill(q: String): String = "$route?prefill=${enc(q)}"
    }
    object FoodDetail : OhdRoute("log/food/detail/{name}") {
        /**
         * The prefix is written out again rather than taken from `route`, so this string and the
         * "{name}" pattern above must be changed together.
         */
        fun forName(name: String): String = "log/food/detail/${enc(name)}"
    }
    object EditEvent : OhdRoute("events/edit/{ulid}") {
        fun forUlid(ulid: String): String = "events/edit/${enc(ulid)}"
    }

    object Devices : OhdRoute("devices")
    object DevicePairing : OhdRoute("devices/pairing")
    object DeviceDetail : OhdRoute("devices/detail/{pluginId}/{deviceId}") {
        /**
         * Each id is encoded on its own, so a "/" inside one becomes "%2F" and cannot add a path
         * segment. Example: `forDevice("a/b", "x")` gives "devices/detail/a%2Fb/x".
         */
        fun forDevice(pluginId: String, deviceId: String): String = "devices/detail/${enc(pluginId)}/${enc(deviceId)}"
    }
    object Plugins : OhdRoute("devices/plugins")
    object ImportChooser : OhdRoute("import")
    object ImportSamsungEcg : OhdRoute("import/samsung-ecg")
    object ImportCsv : OhdRoute("import/csv")
    object ImportJsonl : OhdRoute("import/jsonl")

    object Shares : OhdRoute("shares")
    object ShareDetail : OhdRoute("shares/{shareId}") {
        fun forId(id: String): String = "shares/${enc(id)}"
    }
    object OperatorCases : OhdRoute("operator/cases")
    object RecordVisit : OhdRoute("operator/record-visit")
    object OperatorPending : OhdRoute("operator/pending")
    object OperatorAudit : OhdRoute("operator/audit")
    object OperatorExport : OhdRoute("operator/export")
    object OperatorEmergency : OhdRoute("operator/emergency")

    object SettingsHub : OhdRoute("settings")
    object SettingsStorage : OhdRoute("settings/storage")
    object SettingsAccess : OhdRoute("settings/access")
    object SettingsContacts : OhdRoute("settings/contacts")
    object SettingsForms : OhdRoute("settings/forms")
    object FormBuilder : OhdRoute("settings/forms/builder") {
        /**
         * Matches the "?editId={editId}" pattern `OhdNavHost` registers for this route.
         */
        fun edit(id: String): String = "$route?editId=${enc(id)}"
    }
    object SettingsFood : OhdRoute("settings/food")
    object NutritionGoals : OhdRoute("settings/nutrition-goals")
    object HealthProfile : OhdRoute("settings/health-profile")
    object SettingsHealthConnect : OhdRoute("settings/health-connect")
    object SettingsActivities : OhdRoute("settings/activities")
    object SettingsReminders : OhdRoute("settings/reminders")
    object SettingsAutomations : OhdRoute("settings/automations")
    object SettingsCord : OhdRoute("settings/cord")
    object SettingsAbout : OhdRoute("settings/about")
    object SettingsLicences : OhdRoute("settings/about/licences")
    object SettingsWidgetShowcase : OhdRoute("settings/about/widgets")
    object SettingsProfileRecovery : OhdRoute("settings/profile/recovery")
    object SettingsProfilePlan : OhdRoute("settings/profile/plan")
    object SettingsProfileIdentities : OhdRoute("settings/profile/identities")
    object PainScore : OhdRoute("log/measurement/pain-score")
    object UrineStrip : OhdRoute("log/measurement/urine-strip")
}

/**
 * `URLEncoder` applies form encoding with the named UTF-8 charset, so spaces become "+" rather
 * than "%20".
 */
private fun enc(s: String): String = URLEncoder.encode(s, "UTF-8")
