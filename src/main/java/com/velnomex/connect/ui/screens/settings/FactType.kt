package com.velnomex.connect.ui.screens.settings

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import com.velnomex.connect.data.FormEntryKind

/**
 * Definition of one "fact-row" kind: a title, a `list_*` tool to render
 * items, a record tool to add one, a remove tool to delete one, and the
 * form fields to collect when adding.
 */
data class FactType(
    val title: String,
    val noun: String,
    val listTool: String,
    val listKey: String,
    val primaryKeys: List<String>,
    val secondary: (Map<String, String>) -> String,
    val valueKeys: List<String>,
    val recordTool: String,
    val removeTool: String,
    val addFields: List<AddField>,
    val emptyText: String,
    val accent: Color,
    val icon: androidx.compose.ui.graphics.vector.ImageVector,
    /** When true, a row in the list opens the contact detail. */
    val opensContact: Boolean = false,
    /** Which itemised-entry shape ([com.velnomex.connect.data.FormEntryKind])
     * this list belongs to. */
    val kind: FormEntryKind = FormEntryKind.FACT,
)
