/*
 * Exception type that carries only a message string, with no cause attached.
 */
package com.velnomex.connect.data

class RemoteStorageException(
    message: String,
) : Exception(message)
