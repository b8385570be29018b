package com.velnomex.connect.data

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject
import uniffi.ohd_storage.EmergencyConfigDto

/** `AutoAfterN` → `auto_after_n`, `ALLOW` → `allow`: the names the storage's record uses. */
private fun snake(name: String) = name.replace(Regex("(?<=[a-z])(?=[A-Z])"), "_").lowercase()

/** How a responder's access request is decided. */
enum class EmergencyApprovalPolicy { AutoAfterN, ExplicitApproval, AutoForEmergencies }

/** When break-glass access is granted without the user's approval. */
enum class EmergencyBreakGlass { DisabledAll, UnresponsiveOnly, AlwaysAutoGrant }

/**
 * The Emergency settings: discovery (beacon, NFC, QR), what responders may see, how access is
 * approved, and the trusted certificate roots. Kept locally in private preferences as JSON and
 * mirrored into storage.
 */
data class EmergencyConfig(
    val featureEnabled: Boolean = false,
    val bleBeacon: Boolean = true,
    val nfcTap: Boolean = false,
    val qrHandoff: Boolean = true,
    val localNotificationSpike: Boolean = true,
    val discoveryOff: Boolean = false,
    val channels: ChannelToggles = ChannelToggles(),
    val sensitivity: SensitivityToggles = SensitivityToggles(),
    /** Hours of recent log history included in an access; 0 for none. */
    val historyWindowHours: Int = 3,
    val logAccess: LogAccessMode = LogAccessMode.OFF,
    val logWindowMinutes: Long = 1_440,
    val approvalPolicy: EmergencyApprovalPolicy = EmergencyApprovalPolicy.AutoAfterN,
    val autoGrantAfterSeconds: Int = 30,
    val emergencyAccessEnabled: Boolean = true,
    val breakGlass: EmergencyBreakGlass = EmergencyBreakGlass.UnresponsiveOnly,
    val defaultOnTimeout: DefaultAction = DefaultAction.ALLOW,
    val trustRoots: List<TrustRoot> = listOf(TrustRoot(EmergencyTrust.DEFAULT_ROOT_ID, "OHD project root", "built-in", false, null)),
    val locationShare: Boolean = false,
) {
    /** Which parts of the record a responder may read. */
    data class ChannelToggles(
        val allergies: Boolean = true,
        val bloodType: Boolean = true,
        val medications: Boolean = true,
        val advanceDirectives: Boolean = true,
        val diagnoses: Boolean = true,
        val glucose: Boolean = true,
        val heartRate: Boolean = true,
        val bloodPressure: Boolean = true,
        val spo2: Boolean = true,
        val temperature: Boolean = true,
    )

    /** Sensitive classes a responder may read; a class whose toggle is off is denied. */
    data class SensitivityToggles(
        val mentalHealth: Boolean = false,
        val substanceUse: Boolean = false,
        val sexualHealth: Boolean = false,
        val reproductive: Boolean = false,
    )

    enum class LogAccessMode { OFF, ALL, TIME_LIMITED }

    /** What happens when the user does not answer an access request in time. */
    enum class DefaultAction { ALLOW, DENY }

    /** A certificate root responders' chains may end at; the bundled root has no PEM of its own. */
    data class TrustRoot(
        val id: String,
        val label: String,
        val source: String,
        val removable: Boolean,
        val publicKeyPem: String?,
    )

    /** The config as JSON, with the PEMs of the active trust roots resolved under `trust_root_pems`. */
    fun toJson(ctx: Context): JSONObject = JSONObject()
        .put("feature_enabled", featureEnabled).put("ble_beacon", bleBeacon).put("nfc_tap", nfcTap)
        .put("qr_handoff", qrHandoff).put("local_notification_spike", localNotificationSpike)
        .put("discovery_off", discoveryOff)
        .put("channels", JSONObject().put("allergies", channels.allergies).put("blood_type", channels.bloodType)
            .put("medications", channels.medications).put("advance_directives", channels.advanceDirectives)
            .put("diagnoses", channels.diagnoses).put("glucose", channels.glucose).put("heart_rate", channels.heartRate)
            .put("blood_pressure", channels.bloodPressure).put("spo2", channels.spo2).put("temperature", channels.temperature))
        .put("sensitivity", JSONObject().put("mental_health", sensitivity.mentalHealth)
            .put("substance_use", sensitivity.substanceUse).put("sexual_health", sensitivity.sexualHealth)
            .put("reproductive", sensitivity.reproductive))
        .put("history_window_hours", historyWindowHours).put("log_access", logAccess.name)
        .put("log_window_minutes", logWindowMinutes).put("approval_policy", approvalPolicy.name)
        .put("auto_grant_after_seconds", autoGrantAfterSeconds).put("emergency_access_enabled", emergencyAccessEnabled)
        .put("break_glass", breakGlass.name).put("default_on_timeout", defaultOnTimeout.name)
        .put("trust_roots", JSONArray(trustRoots.map {
            JSONObject().put("id", it.id).put("label", it.label).put("source", it.source)
                .put("removable", it.removable).put("public_key_pem", it.publicKeyPem)
        }))
        .put("trust_root_pems", JSONArray(EmergencyTrust.activeRootPems(ctx, this)))
        .put("location_share", locationShare)

    /**
     * The part of the config the storage keeps. The PEMs are those the roots carry; the bundled
     * default root ships with the app as an asset.
     */
    fun toDto() = EmergencyConfigDto(
        featureEnabled, bleBeacon, snake(approvalPolicy.name), autoGrantAfterSeconds, snake(defaultOnTimeout.name),
        historyWindowHours, trustRoots.mapNotNull { it.publicKeyPem?.takeIf { p -> p.isNotBlank() } },
    )

    fun save(ctx: Context) {
        prefs(ctx).edit().putString(KEY, toJson(ctx).toString()).apply()
    }

    companion object {
        private const val KEY = "emergency_config_v1"

        private fun prefs(ctx: Context) = ctx.applicationContext.getSharedPreferences("ohd_emergency", Context.MODE_PRIVATE)

        /** The saved config, or the defaults when none is saved. */
        fun load(ctx: Context): EmergencyConfig = prefs(ctx).getString(KEY, null)?.let { fromJson(JSONObject(it)) } ?: EmergencyConfig()

        internal fun clear(ctx: Context) {
            prefs(ctx).edit().remove(KEY).apply()
        }

        /** Reads [toJson]'s form; a missing key keeps its default. */
        fun fromJson(o: JSONObject): EmergencyConfig {
            val d = EmergencyConfig()
            val ch = o.optJSONObject("channels") ?: JSONObject()
            val se = o.optJSONObject("sensitivity") ?: JSONObject()
            val roots = o.optJSONArray("trust_roots")
            return EmergencyConfig(
                featureEnabled = o.optBoolean("feature_enabled", d.featureEnabled),
                bleBeacon = o.optBoolean("ble_beacon", d.bleBeacon),
                nfcTap = o.optBoolean("nfc_tap", d.nfcTap),
                qrHandoff = o.optBoolean("qr_handoff", d.qrHandoff),
                localNotificationSpike = o.optBoolean("local_notification_spike", d.localNotificationSpike),
                discoveryOff = o.optBoolean("discovery_off", d.discoveryOff),
                channels = d.channels.let {
                    ChannelToggles(
                        ch.optBoolean("allergies", it.allergies), ch.optBoolean("blood_type", it.bloodType),
                        ch.optBoolean("medications", it.medications), ch.optBoolean("advance_directives", it.advanceDirectives),
                        ch.optBoolean("diagnoses", it.diagnoses), ch.optBoolean("glucose", it.glucose),
                        ch.optBoolean("heart_rate", it.heartRate), ch.optBoolean("blood_pressure", it.bloodPressure),
                        ch.optBoolean("spo2", it.spo2), ch.optBoolean("temperature", it.temperature),
                    )
                },
                sensitivity = d.sensitivity.let {
                    SensitivityToggles(
                        se.optBoolean("mental_health", it.mentalHealth), se.optBoolean("substance_use", it.substanceUse),
                        se.optBoolean("sexual_health", it.sexualHealth), se.optBoolean("reproductive", it.reproductive),
                    )
                },
                historyWindowHours = o.optInt("history_window_hours", d.historyWindowHours),
                logAccess = LogAccessMode.valueOf(o.optString("log_access", d.logAccess.name)),
                logWindowMinutes = o.optLong("log_window_minutes", d.logWindowMinutes),
                approvalPolicy = EmergencyApprovalPolicy.valueOf(o.optString("approval_policy", d.approvalPolicy.name)),
                autoGrantAfterSeconds = o.optInt("auto_grant_after_seconds", d.autoGrantAfterSeconds),
                emergencyAccessEnabled = o.optBoolean("emergency_access_enabled", d.emergencyAccessEnabled),
                breakGlass = EmergencyBreakGlass.valueOf(o.optString("break_glass", d.breakGlass.name)),
                defaultOnTimeout = DefaultAction.valueOf(o.optString("default_on_timeout", d.defaultOnTimeout.name)),
                trustRoots = roots?.let { a ->
                    (0 until a.length()).map { a.getJSONObject(it) }.map {
                        TrustRoot(it.getString("id"), it.optString("label"), it.optString("source"), it.optBoolean("removable"),
                            if (it.isNull("public_key_pem")) null else it.getString("public_key_pem"))
                    }
                } ?: d.trustRoots,
                locationShare = o.optBoolean("location_share", d.locationShare),
            )
        }
    }
}

/** [base] with the fields the storage keeps taken from [this]; a name it does not know keeps [base]'s. */
fun EmergencyConfigDto.toDomain(base: EmergencyConfig): EmergencyConfig = base.copy(
    featureEnabled = enabled,
    bleBeacon = bleBeacon,
    approvalPolicy = EmergencyApprovalPolicy.entries.firstOrNull { snake(it.name) == approvalPolicy } ?: base.approvalPolicy,
    autoGrantAfterSeconds = approvalTimeoutSeconds,
    defaultOnTimeout = EmergencyConfig.DefaultAction.entries.firstOrNull { snake(it.name) == defaultOnTimeout } ?: base.defaultOnTimeout,
    historyWindowHours = historyWindowHours,
)
