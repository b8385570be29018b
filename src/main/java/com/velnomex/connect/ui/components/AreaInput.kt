/*
 * Lets a user place, resize, move and clear one rectangular region over a marker image, draws a
 * read-only preview of such a region, and converts the region to and from a small JSON string. The
 * region is a Rect in 0..1 image coordinates that AreaInput never stores itself: it reads the
 * caller's value through rememberUpdatedState and reports every edit through onChange, so the
 * caller must pass the new value back in. Three stacked pointerInput blocks handle corner resize,
 * hold-and-drag move and tap place or clear, and each is restarted when imageId changes. Both
 * composables render through the shared drawArea, and encodeArea and decodeArea round-trip the
 * rect as x, y, w and h.
 */
package com.velnomex.connect.ui.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.gestures.detectDragGesturesAfterLongPress
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.velnomex.connect.ui.theme.OhdColors
import com.velnomex.connect.ui.theme.ohdBody
import org.json.JSONObject

private const val DEFAULT_AREA_SIZE = 0.30f   // ~30% square on first tap
private const val MIN_AREA_SIZE = 0.03f       // can't shrink below ~3%
/**
 * Compared against the Euclidean distance in normalized coordinates, so on a 300 px square a
 * handle grabs within about 27 px.
 */
private const val HANDLE_HIT_RADIUS = 0.09f   // fraction of one axis
/**
 * Handle codes live in an int state; NONE means no resize is in progress and makes onDrag ignore
 * the drag.
 */
private const val HANDLE_NONE = 0
private const val HANDLE_TOP_LEFT = 1
private const val HANDLE_BOTTOM_RIGHT = 2

/** Is this a usable (non-degenerate) area? */
private fun Rect.hasArea(): Boolean = width > 0f && height > 0f

/** Shift a rect back inside the 0..1 image square, keeping its size. */
private fun Rect.clampInside(): Rect {
    // Only one side per axis is corrected, which assumes the rect is no wider than the square; for
    // example left = -0.1 gives dx = 0.1 and the rect slides right by that much.
    val dx = when {
        left < 0f -> -left
        right > 1f -> 1f - right
        else -> 0f
    }
    val dy = when {
        top < 0f -> -top
        bottom > 1f -> 1f - bottom
        else -> 0f
    }
    return translate(dx, dy)
}

/** Pointer position → image-relative coords, **clamped** into the 0..1 square. */
private fun PointerInputScope.normalizeClamped(p: Offset): Offset {
    // The floor of 1 avoids dividing by zero before layout gives a size; x = 450 on a 300 px box
    // gives 1.5, clamped to 1.
    val w = size.width.toFloat().coerceAtLeast(1f)
    val h = size.height.toFloat().coerceAtLeast(1f)
    return Offset((p.x / w).coerceIn(0f, 1f), (p.y / h).coerceIn(0f, 1f))
}

// Pointer position → image-relative coords, **unclamped**.
private fun PointerInputScope.normalize(p: Offset): Offset = Offset(
    p.x / size.width.toFloat().coerceAtLeast(1f),
    p.y / size.height.toFloat().coerceAtLeast(1f),
)

/**
 * Interactive area input over a marker image, in 0..1 image coords:
 *
 *  - **Tap** → a fixed-size square centred at the tap; a tap inside the current area clears it.
 *  - **Hold on the area, then drag** (long-press, then drag) → the whole area **moves**.
 *  - **Drag a corner handle** → **resize**.
 */
@Composable
fun AreaInput(
    imageId: String,
    area: Rect?,
    accent: Color = OhdColors.red,
    onChange: (area: Rect?) -> Unit,
    hint: String = AREA_HINT,
    modifier: Modifier = Modifier,
) {
    val image = markerImageById(imageId)
    // When this bitmap is non-null it is drawn instead of the built-in marker image.
    val customBmp = rememberCustomMarkerBitmap(imageId)
    val lineTint = OhdColors.inkSoft

    // The gesture blocks are keyed only on imageId and are not restarted when area changes, so
    // they read the latest area through this holder.
    val current = rememberUpdatedState(area)
    // Both flags gate their onDrag handlers and enlarge the drawn handles while set.
    val activeHandle = remember { mutableIntStateOf(HANDLE_NONE) }
    val moving = remember { mutableStateOf(false) }

    Column(modifier = modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .aspectRatio(1f)
                .background(OhdColors.bgElevated, RoundedCornerShape(12.dp))
                .border(BorderStroke(1.dp, OhdColors.line), RoundedCornerShape(12.dp))
                // Corner-handle resize.
                .pointerInput(imageId) {
                    // The handle is chosen once at drag start; top-left is tested first, so on a
                    // tiny rect where both corners are in reach (a 0.03 square has a 0.042
                    // diagonal) the top-left handle wins.
                    detectDragGestures(
                        onDragStart = { down ->
                            val r = current.value
                            activeHandle.intValue = if (r == null || !r.hasArea()) HANDLE_NONE else {
                                val p = normalizeClamped(down)
                                when {
                                    (Offset(r.left, r.top) - p).getDistance() <= HANDLE_HIT_RADIUS -> HANDLE_TOP_LEFT
                                    (Offset(r.right, r.bottom) - p).getDistance() <= HANDLE_HIT_RADIUS -> HANDLE_BOTTOM_RIGHT
                                    else -> HANDLE_NONE
                                }
                            }
                        },
                        onDragEnd = { activeHandle.intValue = HANDLE_NONE },
                        onDragCancel = { activeHandle.intValue = HANDLE_NONE },
                        onDrag = { change, _ ->
                            val r = current.value
                            if (r != null && activeHandle.intValue != HANDLE_NONE) {
                                // The change is consumed only while a handle is active, so a drag
                                // that starts away from the corners is left unconsumed here.
                                change.consume()
                                val p = normalizeClamped(change.position)
                                // The dragged corner follows the absolute pointer position while
                                // the opposite corner stays fixed; with right = 0.6 the left edge
                                // cannot pass 0.57, keeping at least MIN_AREA_SIZE of width.
                                val nr = if (activeHandle.intValue == HANDLE_TOP_LEFT) {
                                    Rect(
                                        left = p.x.coerceIn(0f, r.right - MIN_AREA_SIZE),
                                        top = p.y.coerceIn(0f, r.bottom - MIN_AREA_SIZE),
                                        right = r.right,
                                        bottom = r.bottom,
                                    )
                                } else {
                                    // Mirror of the top-left case: right and bottom stay at least
                                    // MIN_AREA_SIZE beyond left and top and never exceed 1.
                                    Rect(
                                        left = r.left,
                                        top = r.top,
                                        right = p.x.coerceIn(r.left + MIN_AREA_SIZE, 1f),
                                        bottom = p.y.coerceIn(r.top + MIN_AREA_SIZE, 1f),
                                    )
                                }
                                onChange(nr)
                            }
                        },
                    )
                }
                // Hold then drag to move the whole area.
                .pointerInput(imageId) {
                    // A move starts only after a long press that lands inside the area and outside
                    // both handle radii, so it never competes with a resize. The unclamped
                    // position is used, and Rect.contains excludes the right and bottom edges.
                    detectDragGesturesAfterLongPress(
                        onDragStart = { down ->
                            val r = current.value
                            val p = normalize(down)
                            moving.value = r != null && r.hasArea() && r.contains(p) &&
                                (Offset(r.left, r.top) - p).getDistance() > HANDLE_HIT_RADIUS &&
                                (Offset(r.right, r.bottom) - p).getDistance() > HANDLE_HIT_RADIUS
                        },
                        onDragEnd = { moving.value = false },
                        onDragCancel = { moving.value = false },
                        onDrag = { change, drag ->
                            val r = current.value
                            if (moving.value && r != null) {
                                change.consume()
                                // The drag amount is the pixel change since the last event, so 30
                                // px on a 300 px box moves the area by 0.1. It is applied to
                                // current.value, so moves accumulate only if the caller feeds each
                                // new area back.
                                val dx = drag.x / size.width.toFloat().coerceAtLeast(1f)
                                val dy = drag.y / size.height.toFloat().coerceAtLeast(1f)
                                // The size is kept and the rect is slid back inside the square
                                // rather than shrunk.
                                onChange(r.translate(dx, dy).clampInside())
                            }
                        },
                    )
                }
                // Tap: place / clear.
                .pointerInput(imageId) {
                    detectTapGestures(
                        onTap = { down ->
                            val p = normalizeClamped(down)
                            val r = current.value
                            if (r != null && r.hasArea() && r.contains(p)) {
                                // A tap inside an existing area clears it, and the caller receives
                                // null.
                                onChange(null)
                            } else {
                                // Half of the default side, 0.15. The centre is clamped so the
                                // square stays inside: a tap at x = 0.05 gives cx = 0.15 and a
                                // rect from 0 to 0.3.
                                val h = DEFAULT_AREA_SIZE / 2f
                                val cx = p.x.coerceIn(h, 1f - h)
                                val cy = p.y.coerceIn(h, 1f - h)
                                onChange(Rect(cx - h, cy - h, cx + h, cy + h))
                            }
                        },
                    )
                },
            contentAlignment = Alignment.TopStart,
        ) {
            Canvas(modifier = Modifier.fillMaxWidth().aspectRatio(1f)) {
                // The custom bitmap takes precedence over the built-in image.
                if (customBmp != null) drawFittedBitmap(customBmp) else image.draw(this, size, lineTint)
                val r = current.value
                // Reading the gesture flags here redraws the handles larger while a resize or move
                // is under way.
                if (r != null && r.hasArea()) drawArea(r, accent, active = activeHandle.intValue != HANDLE_NONE || moving.value)
            }
        }
        Text(
            text = hint,
            color = OhdColors.muted,
            fontSize = 12.sp,
            fontFamily = ohdBody,
            fontWeight = FontWeight.W400,
        )
    }
}

private const val AREA_HINT =
    "Tap to draw a region · drag corners to resize · hold & drag to move"

/**
 * Non-interactive area preview. Draws the marker image + filled rect + corner handles; no gestures.
 */
@Composable
fun AreaPreview(
    imageId: String,
    area: Rect?,
    accent: Color = OhdColors.red,
    modifier: Modifier = Modifier,
) {
    val image = markerImageById(imageId)
    val customBmp = rememberCustomMarkerBitmap(imageId)
    val lineTint = OhdColors.inkSoft
    Box(
        modifier = modifier
            .background(OhdColors.bgElevated, RoundedCornerShape(10.dp))
            .border(BorderStroke(1.dp, OhdColors.line), RoundedCornerShape(10.dp)),
        contentAlignment = Alignment.TopStart,
    ) {
        // The preview has no gestures, so it draws the area parameter directly rather than through
        // an updated-state holder.
        Canvas(modifier = Modifier.fillMaxWidth().aspectRatio(1f)) {
            if (customBmp != null) drawFittedBitmap(customBmp) else image.draw(this, size, lineTint)
            if (area != null && area.hasArea()) drawArea(area, accent, active = false)
        }
    }
}

private fun DrawScope.drawArea(r: Rect, fill: Color, active: Boolean) {
    // Normalized coordinates are scaled by the canvas size; 0.2 on a 300 px canvas is 60 px.
    val left = Offset(r.left * size.width, r.top * size.height)
    val sz = Size(r.width * size.width, r.height * size.height)
    // A translucent fill goes first, then a solid outline of 0.8% of the shorter side, at least 2
    // px (2.4 px on 300 px).
    drawRect(color = fill.copy(alpha = 0.18f), topLeft = left, size = sz)
    drawRect(color = fill, topLeft = left, size = sz, style = Stroke(width = (size.minDimension * 0.008f).coerceAtLeast(2f)))
    // The handle radius is 3.6% of the shorter side while active, otherwise 2.8%, giving 10.8 px
    // and 8.4 px on a 300 px canvas.
    val hr = size.minDimension * (if (active) 0.036f else 0.028f)
    listOf(
        Offset(r.left * size.width, r.top * size.height),
        Offset(r.right * size.width, r.bottom * size.height),
    ).forEach { c ->
        drawCircle(color = fill, radius = hr, center = c)
        // A white dot at 40% of the handle radius is drawn over each coloured handle circle.
        drawCircle(color = Color.White, radius = hr * 0.4f, center = c)
    }
}

/**
 * Rounds half up to three decimals in double precision, so 0.12345 becomes 0.123.
 */
private fun round3(v: Float): Double = Math.round(v * 1000.0) / 1000.0

/** Serialize an area to a flat `{x,y,w,h}` JSON payload (values in 0..1); empty when there is no area. */
fun encodeArea(area: Rect?): String =
    if (area == null || !area.hasArea()) ""
    else JSONObject()
        .put("x", round3(area.left))
        .put("y", round3(area.top))
        .put("w", round3(area.width))
        .put("h", round3(area.height))
        .toString()

/** Parse the flat `{x,y,w,h}` payload back into a Rect (null when missing / malformed). */
fun decodeArea(json: String?): Rect? {
    // A null or blank string maps to no area, matching the empty string encodeArea produces for an
    // absent or zero-size rect.
    if (json.isNullOrBlank()) return null
    // Malformed JSON throws inside the block, and getOrNull turns that into null.
    return runCatching {
        val o = JSONObject(json)
        // Missing keys default to 0, so a missing x or y places the edge at 0, while a missing w
        // or h makes the result null.
        val x = o.optDouble("x", 0.0).toFloat()
        val y = o.optDouble("y", 0.0).toFloat()
        val w = o.optDouble("w", 0.0).toFloat()
        val h = o.optDouble("h", 0.0).toFloat()
        // The size is turned back into right and bottom edges, so x 0.1, y 0.2, w 0.3, h 0.3 gives
        // Rect(0.1, 0.2, 0.4, 0.5); the values are not clamped into 0..1 here.
        if (w <= 0f || h <= 0f) null else Rect(x, y, x + w, y + h)
    }.getOrNull()
}
