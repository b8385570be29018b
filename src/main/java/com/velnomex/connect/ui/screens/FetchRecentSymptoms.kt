/*
 * Private suspending fetch that returns loadRecentSymptoms' list unchanged.
 */
package com.velnomex.connect.ui.screens

private suspend fun fetchRecentSymptoms(): List<RecentSymptom> = loadRecentSymptoms()
