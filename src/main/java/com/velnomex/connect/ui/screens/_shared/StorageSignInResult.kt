package com.velnomex.connect.ui.screens._shared

/**
 * Result emitted by the Storage sign-in flow.
 */
sealed interface StorageSignInResult {
    /**
     * Success carries the option and URL, and Failure carries only a message.
     */
    data class Success(val option: StorageOption, val storageUrl: String) : StorageSignInResult
    data class Failure(val message: String) : StorageSignInResult
}
