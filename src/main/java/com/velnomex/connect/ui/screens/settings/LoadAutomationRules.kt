package com.velnomex.connect.ui.screens.settings

import com.velnomex.connect.data.StorageRepository
import org.json.JSONObject

/**
 * Load the automation rules through the `list_automation_rules` tool,
 * which returns `{rules: [...]}` where each rule carries `fact_id`,
 * `trigger`, `action` and `label` strings.
 *
 * Rules without a `fact_id` are skipped; any failure yields an empty list.
 */
internal fun loadAutomationRules(): List<Rule> = runCatching {
    val raw = StorageRepository.executeToolJson("list_automation_rules", "{}").getOrNull()
        ?: return@runCatching emptyList()
    // Malformed JSON throws here and runCatching returns an empty list, so a bad response drops
    // every rule.
    val root = JSONObject(raw)
    val arr = root.optJSONArray("rules") ?: return@runCatching emptyList()
    (0 until arr.length()).mapNotNull { i ->
        val obj = arr.optJSONObject(i) ?: return@mapNotNull null
        // Missing and empty fact_id both read as empty and are skipped below.
        val factId = obj.optString("fact_id", "")
        if (factId.isEmpty()) return@mapNotNull null
        Rule(
            id = factId,
            trigger = obj.optString("trigger", ""),
            action = obj.optString("action", ""),
            label = obj.optString("label", ""),
        )
    }
}.getOrElse { emptyList() }
