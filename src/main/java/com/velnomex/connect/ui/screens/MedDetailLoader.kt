/*
 * Binds a regimen id to a suspend call returning its detail or null.
 */
package com.velnomex.connect.ui.screens

/** Function-object wrapper around [loadMedDetail]. */
internal class MedDetailLoader(
    private val regimenId: String,
) {
    suspend operator fun invoke(): MedDetail? = loadMedDetail(regimenId)
}
