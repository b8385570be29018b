package com.velnomex.connect.ui.screens

/**
 * Any Throwable yields an empty list, so failure looks like an empty directory.
 */
private suspend fun fetchDirectorySafely(): List<DirEntry> = try {
    fetchDirectory()
} catch (_: Throwable) {
    emptyList()
}
