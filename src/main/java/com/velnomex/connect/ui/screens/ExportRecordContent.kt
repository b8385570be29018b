package com.velnomex.connect.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.velnomex.connect.data.ExportRecord
import com.velnomex.connect.ui.theme.monoStyle
import java.io.File

/**
 * Card content for one exported file.
 *
 * Shows the file's bare name in monospace, then the formatted date and
 * human-readable size in small secondary text below it.
 *
 * @param record Metadata for the exported file.
 */
@Composable
fun ColumnScope.ExportRecordContent(
    record: ExportRecord,
) {
    // Only the last path segment is shown, because File(...).name drops the directory, so
    // same-named exports in different folders look identical.
    Column(
        modifier = Modifier.padding(horizontal = 14.dp, vertical = 10.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // File name in mono
        Text(
            text = File(record.absolutePath).name,
            style = monoStyle,
        )
        // Date + size metadata
        Row(
            modifier = Modifier,
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Date and size share one row, 12dp apart, in the muted small label style so they read
            // as secondary to the name.
            Text(
                text = fmtDate(record.createdAtMs),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.labelSmall,
            )
            // Size is passed as raw bytes and humanSize does the formatting.
            Text(
                text = humanSize(record.sizeBytes),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.labelSmall,
            )
        }
    }
}

/** A date and time such as "16 Dec 2026, 13:05". */
internal fun fmtDate(ms: Long): String = java.text.SimpleDateFormat("d MMM yyyy, HH:mm", java.util.Locale.getDefault()).format(java.util.Date(ms))

/** A byte count such as "812 B", "14.2 KB" or "3.1 MB". */
internal fun humanSize(bytes: Long): String = when {
    bytes < 1024 -> "$bytes B"
    bytes < 1024 * 1024 -> "%.1f KB".format(bytes / 1024.0)
    else -> "%.1f MB".format(bytes / (1024.0 * 1024.0))
}
