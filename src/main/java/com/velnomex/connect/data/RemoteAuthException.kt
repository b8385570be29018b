package com.velnomex.connect.data

/** A remote storage call was refused for its credentials (expired or revoked session token). */
class RemoteAuthException(message: String, cause: Throwable? = null) : Exception(message, cause)
