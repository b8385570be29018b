package com.velnomex.connect.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import com.velnomex.connect.data.CreateGrantInput
import com.velnomex.connect.data.GrantSummary
import com.velnomex.connect.data.GrantTokenStore
import com.velnomex.connect.data.StorageRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Re-issue a grant with edited scope: revoke the old share, then create a new one.
 * Stores the new token.
 *
 * The result is handled **on the main thread**, because Compose mutable-state handles
 * are snapshot-managed and not safe to write from a worker thread.
 */
internal suspend fun saveEditedScope(grant: GrantSummary, input: CreateGrantInput, context: Context, onToast: (String) -> Unit, onBack: () -> Unit, editScopeGrant: MutableState<GrantSummary?>) {
    // The old grant is revoked before the new one is created, so a failed create still leaves the
    // old share revoked.
    StorageRepository.revokeGrant(grant.ulid, "scope edited")
    val res = StorageRepository.createGrant(input)
    withContext(Dispatchers.Main) {
        res
            .onSuccess { created ->
                GrantTokenStore.save(context, created.grantUlid, created.token)
                // Clearing the edited grant closes the dialog; the failure path leaves it set so
                // the dialog stays open.
                editScopeGrant.value = null
                onToast("Scope updated — re-issued as a new share.")
                // Return to the share list: the old grant is revoked and the re-issued one
                // supersedes it.
                onBack()
            }.onFailure { t ->
                // Leave the dialog open and show the error.
                onToast("Edit failed: ${t.message}")
            }
    }
}
