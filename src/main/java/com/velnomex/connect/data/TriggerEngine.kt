package com.velnomex.connect.data

import android.content.Context
import android.util.Log
import java.util.concurrent.TimeUnit
import kotlin.math.abs
import org.json.JSONObject

/**
 * Evaluates automation rules stored as OHD facts and posts a notification when
 * one fires.
 *
 * Rules have the form
 *
 *   { trigger: "event:food.eaten",        action: "notify:Take glipizide|30 min" }
 *   { trigger: "threshold:bp_sys>=180",   action: "notify:Contact healthcare" }
 *   { trigger: "schedule:every 5h",       action: "…" }
 *   { trigger: "correlate:glucose with food.eaten within 2h", action: "…" }
 *
 * `threshold:` references a metric id, which [FormCatalog] resolves to the
 * canonical event stream.
 *
 * Mechanism:
 *
 *  1. Read rule facts from local OHD (`list_automation_rules`).
 *  2. Evaluate each rule's trigger against recent local events.
 *  3. If the trigger fires, append a notification tagged with
 *     `rule_<id>_<context>` so the shared [RemindersDedup] ledger keeps repeat
 *     re-fires from spamming.
 *
 * The pure pieces ([parseTrigger] / [matchEvent] / [matchThreshold] /
 * [matchSchedule] / [matchCorrelate] / [renderAction] / [crosses]) carry no
 * Android dependency.
 */
object TriggerEngine {

    private const val TAG = "OhdTriggerEngine"

    /** How recent an event must be to match an `event:` / `correlate:` trigger. */
    internal val EVENT_WINDOW_MS: Long = TimeUnit.HOURS.toMillis(2)

    /** Evaluate every rule and post any that fire and haven't been posted yet. */
    fun evaluate(ctx: Context) {
        val rules = loadRules()
        if (rules.isEmpty()) return
        val now = System.currentTimeMillis()
        val fired = RemindersDedup.load(ctx).toMutableSet()
        var changed = false
        for (rule in rules) {
            val match = fire(rule, now) ?: continue
            // The key pairs the rule id with the trigger's context key, so one rule fires once per
            // event, reading, slot or pair. It stays quiet on later passes while that key remains
            // in the shared ledger.
            val key = "rule_${rule.id}_${match.first}"
            if (key in fired) continue
            val (title, body) = renderAction(rule.action, rule.label, match.second)
            NotificationCenter.append(
                ctx,
                NotificationCenter.NotificationEntry(id = key, at = now, groupLabel = title, caption = body, kind = "automation"),
            )
            fired.add(key)
            changed = true
        }
        // The ledger is written only when a new key was added.
        if (changed) RemindersDedup.save(ctx, fired)
    }

    /** `Pair(contextKey, body)` when [rule]'s trigger fires in [now]'s state. */
    private fun fire(rule: Rule, now: Long): Pair<String, String>? = when (val t = parseTrigger(rule.trigger)) {
        is Trigger.Event -> matchEvent(recent(t.type), now)
        is Trigger.Threshold -> matchThreshold(t, recent(thresholdStream(t.metric), limit = 1).firstOrNull())
        is Trigger.ScheduleT -> matchSchedule(t.expr, now)
        is Trigger.Correlate -> matchCorrelate(t, recent(t.a), recent(t.b), now)
        Trigger.Unknown -> null
    }

    // ── pure: trigger mini-language ──────────────────────────────────────────

    /** Parse one trigger string; anything unrecognised is [Trigger.Unknown]. */
    internal fun parseTrigger(raw: String): Trigger {
        // Prefixes are matched case-sensitively. "Event:" is Unknown and never fires.
        val s = raw.trim()
        return when {
            s.startsWith("event:") -> Trigger.Event(s.removePrefix("event:").trim())
            s.startsWith("schedule:") -> Trigger.ScheduleT(s.removePrefix("schedule:").trim())
            s.startsWith("threshold:") -> {
                // Spaces are stripped first, so "bp_sys >= 180" parses. Metric ids must be
                // lowercase, and negative bounds do not parse, so both give Unknown.
                val m = Regex("""^([a-z0-9_]+)(>=|<=|>|<)(\d+(?:\.\d+)?)$""")
                    .find(s.removePrefix("threshold:").replace(" ", ""))
                    ?: return Trigger.Unknown
                val value = m.groupValues[3].toDoubleOrNull() ?: return Trigger.Unknown
                Trigger.Threshold(m.groupValues[1], m.groupValues[2], value)
            }
            s.startsWith("correlate:") -> {
                // correlate:<a> with <b> within <n><s|m|h|d>
                val m = Regex("""^(\S+)\s+with\s+(\S+)\s+within\s+(\d+)([smhd])$""")
                    .find(s.removePrefix("correlate:").trim()) ?: return Trigger.Unknown
                // "within 2h" gives 2 × 3_600_000 = 7_200_000 ms.
                Trigger.Correlate(m.groupValues[1], m.groupValues[2], m.groupValues[3].toLong() * unitMs(m.groupValues[4][0]))
            }
            else -> Trigger.Unknown
        }
    }

    /** First event of the trigger type within [EVENT_WINDOW_MS]. */
    internal fun matchEvent(events: List<OhdEvent>, now: Long): Pair<String, String>? {
        val ev = events.firstOrNull { now - it.timestampMs <= EVENT_WINDOW_MS } ?: return null
        return ev.ulid to "You logged ${ev.eventType.substringAfterLast('.')}."
    }

    /**
     * Fires when the latest reading of the threshold metric crosses `op value`.
     */
    internal fun matchThreshold(t: Trigger.Threshold, latest: OhdEvent?): Pair<String, String>? {
        val ev = latest ?: return null
        val v = numericValue(ev) ?: return null
        // The reading's ulid is the context key, so a reading that stays over the bound fires
        // once. Only a new reading can fire again.
        return if (crosses(v, t.op, t.value)) ev.ulid to "${t.metric.replace('_', ' ')} is ${fmt(v)}." else null
    }

    /** `schedule:<expr>` → fire in the current cadence slot (the slot hour is the
     *  context key, so it fires once per slot). */
    internal fun matchSchedule(expr: String, now: Long): Pair<String, String>? {
        val slot = Schedule.parse(expr).currentSlotMs(null, now) ?: return null
        // The slot start in whole hours is the context key. A slot at 7_200_000 ms gives "2".
        return (slot / TimeUnit.HOURS.toMillis(1)).toString() to "Scheduled."
    }

    /**
     * `correlate:<a> with <b> within <w>` → fire when a recent `b` event (within
     * [EVENT_WINDOW_MS]) and an `a` event fall within `windowMs` of each other.
     * The context key is the pair, so a coincidence fires once.
     */
    internal fun matchCorrelate(
        t: Trigger.Correlate,
        aEvents: List<OhdEvent>,
        bEvents: List<OhdEvent>,
        now: Long,
    ): Pair<String, String>? {
        // Only a `b` from the last two hours can fire. An old coincidence is never found on a
        // later pass.
        val b = bEvents.firstOrNull { now - it.timestampMs <= EVENT_WINDOW_MS } ?: return null
        // The `a` event may lie outside EVENT_WINDOW_MS as long as it is within windowMs of `b`.
        // With `b` at 10:00 and "within 2h", an `a` at 08:30 matches.
        val a = aEvents.firstOrNull { abs(it.timestampMs - b.timestampMs) <= t.windowMs } ?: return null
        return "${b.ulid}_${a.ulid}" to "You logged ${b.eventType.substringAfterLast('.')}."
    }

    /** Render the rule `action` into a notification title + body, falling back to
     *  the rule label + trigger-context body when the action carries no text. */
    internal fun renderAction(action: String, label: String, contextBody: String): Pair<String, String> = when {
        action.trim().startsWith("notify:") -> {
            val msg = action.trim().removePrefix("notify:")
            // "notify:Take glipizide|30 min" gives title "Take glipizide" and body "30 min".
            // Without '|' the body falls back to contextBody, and an empty title falls back to the
            // label, then "Reminder".
            val title = msg.substringBefore('|').trim().ifEmpty { label.ifEmpty { "Reminder" } }
            val body = msg.substringAfter('|', "").trim().ifEmpty { contextBody }
            title to body
        }
        action.trim().startsWith("recommend:") -> (label.ifEmpty { "Recommendation" }) to
            action.trim().removePrefix("recommend:").trim()
        else -> label.ifEmpty { "Automation" } to contextBody
    }

    /**
     * Any op other than the four parsed ones never fires.
     */
    internal fun crosses(v: Double, op: String, bound: Double): Boolean = when (op) {
        ">" -> v > bound
        "<" -> v < bound
        ">=" -> v >= bound
        "<=" -> v <= bound
        else -> false
    }

    /** Numeric reading the threshold compares. Prefers the canonical `value`
     *  channel and `systolic_mmhg` (blood pressure); falls back to the first
     *  numeric scalar. */
    private fun channelNumber(ev: OhdEvent, path: String): Double? =
        (ev.channels.firstOrNull { it.path == path }?.scalar as? OhdScalar.Real)?.v
            ?: (ev.channels.firstOrNull { it.path == path }?.scalar as? OhdScalar.Int)?.v?.toDouble()

    /**
     * Checked in order: "value", then "systolic_mmhg", then the first Real or Int channel. Null
     * when no channel is numeric.
     */
    internal fun numericValue(ev: OhdEvent): Double? {
        channelNumber(ev, "value")?.let { return it }
        channelNumber(ev, "systolic_mmhg")?.let { return it }
        return ev.channels.firstNotNullOfOrNull { (it.scalar as? OhdScalar.Real)?.v ?: (it.scalar as? OhdScalar.Int)?.v?.toDouble() }
    }

    /**
     * The regex admits only s, m, h or d, so the fallback is never reached from parseTrigger.
     */
    private fun unitMs(u: Char): Long = when (u) {
        's' -> 1_000L
        'm' -> 60_000L
        'h' -> 3_600_000L
        'd' -> 86_400_000L
        else -> 60_000L
    }

    /**
     * 180.0 renders as "180" and 7.5 as "7.5".
     */
    private fun fmt(d: Double): String = if (d == d.toLong().toDouble()) d.toLong().toString() else d.toString()

    // ── IO ───────────────────────────────────────────────────────────────────

    internal data class Rule(val id: String, val trigger: String, val action: String, val label: String)

    private fun loadRules(): List<Rule> {
        // A failed tool call counts as having no rules, and evaluate then does nothing.
        val raw = StorageRepository.executeToolJson("list_automation_rules", "{}").getOrNull() ?: return emptyList()
        return runCatching {
            // This return leaves loadRules, not just the runCatching block. A reply without
            // "rules" means no rules.
            val arr = JSONObject(raw).optJSONArray("rules") ?: return emptyList()
            (0 until arr.length()).mapNotNull { i ->
                val o = arr.optJSONObject(i) ?: return@mapNotNull null
                // Rows with an empty fact_id or trigger are dropped. Action and label may be
                // empty, since renderAction has fallbacks.
                Rule(
                    id = o.optString("fact_id", "").ifEmpty { return@mapNotNull null },
                    trigger = o.optString("trigger", "").ifEmpty { return@mapNotNull null },
                    action = o.optString("action", ""),
                    label = o.optString("label", ""),
                )
            }
        }.onFailure { Log.w(TAG, "loadRules parse failed", it) }.getOrDefault(emptyList())
    }

    /**
     * The stream a threshold reads. Blood pressure's canonical stream is its container, which holds no
     * number; the systolic reading is a nested event of its own.
     */
    private fun thresholdStream(metric: String): String = when (metric) {
        "blood_pressure", "bp_sys" -> "blood.pressure_systolic"
        else -> FormCatalog.canonicalStreamForMetric(metric)
    }

    /**
     * Twenty events are read by default, and thresholds pass limit = 1 to get only the latest
     * reading.
     */
    private fun recent(eventType: String, limit: Long = 20L): List<OhdEvent> =
        StorageRepository.queryEvents(EventFilter(eventTypesIn = listOf(eventType), limit = limit, visibility = EventVisibility.All)).getOrNull() ?: emptyList()
}
