/*
 * Renders the shares screen body as a callable composable: a fixed explanatory line, then either
 * the current error or a lazy list of share rows. It reads the shared error and shares states
 * during composition, so writing to either triggers recomposition. Each row receives the same
 * scope, context and refresh counter, so rows act on the screen's shared state.
 */
package com.velnomex.connect.ui.screens

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.velnomex.connect.data.ShareRow
import com.velnomex.connect.ui.theme.OhdBody
import com.velnomex.connect.ui.theme.OhdColors
import kotlinx.coroutines.CoroutineScope

/**
 * Holds every dependency as a field, so callers build it once and then call it like a composable
 * function.
 */
internal class SharesScreenContent(
    private val contentPadding: PaddingValues,
    private val fabPadding: PaddingValues,
    private val onOpenShare: (String) -> Unit,
    private val scope: CoroutineScope,
    private val ctx: Context,
    private val error: MutableState<String?>,
    private val shares: MutableState<List<ShareRow>>,
    private val refreshTick: MutableState<Int>,
) {
    @Composable
    operator fun invoke() {
        Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(contentPadding)
            // Keep the list clear of the floating action button.
            .padding(fabPadding)
            .padding(horizontal = 16.dp, vertical = 12.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            text =
                "Each share is one party that may see a slice of your data. " +
                    "Toggle a share off to pause it instantly — its scope is kept " +
                    "and resumes on toggle.",
            color = OhdColors.Muted,
            fontSize = 13.sp,
            fontWeight = FontWeight.W400,
            fontFamily = OhdBody,
        )
        Spacer(Modifier.height(12.dp))

        // Copying the value into a local lets it smart-cast to non-null, and reading `.value` here
        // makes this composable recompose when the error changes.
        val err = error.value
        if (err != null) {
            Text(err, color = OhdColors.Red, fontSize = 13.sp, fontFamily = OhdBody)
        } else {
            LazyColumn(
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // Keying by id keeps each row's composition state attached to its share when the
                // list reorders. Compose requires these keys to be unique, so two shares with the
                // same id would fail at runtime.
                items(shares.value, key = { it.id }) { share ->
                    ShareRowItem(
                        share = share,
                        onOpenShare = onOpenShare,
                        scope = scope,
                        ctx = ctx,
                        refreshTick = refreshTick,
                    )
                }
            }
        }
    }
    }
}
