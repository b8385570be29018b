package com.velnomex.connect.ui.screens

import com.velnomex.connect.data.StorageRepository

/**
 * Helper for the Food screen's nutrition-rings widget:
 *  - blank input short-circuits to the empty string;
 *  - non-blank input goes through `StorageRepository.renderWidgetJson` and returns its SVG;
 *  - failures collapse to the empty string.
 */
internal fun foodNutritionRingsSvg(widgetJson: String): String =
    if (widgetJson.isBlank()) {
        ""
    } else {
        // Any failure from renderWidgetJson, or a null result, becomes the empty string.
        StorageRepository.renderWidgetJson(widgetJson, false).getOrNull().orEmpty()
    }
