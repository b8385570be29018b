package com.velnomex.connect.ui.screens.cord

import com.velnomex.connect.data.StorageRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Renders one chart segment's spec JSON through
 * [StorageRepository.renderChartJson], off the main thread.
 */
internal suspend fun renderChartSegment(specJson: String): Result<String> =
    withContext(Dispatchers.IO) { StorageRepository.renderChartJson(specJson, false) }
