package com.velnomex.connect.ui.components

import android.content.Context
import android.graphics.BitmapFactory
import android.net.Uri
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.platform.LocalContext
import java.io.File
import java.io.FileOutputStream
import java.util.UUID

/**
 * Marker-image catalog.
 *
 * The built-in images are simple **line drawings** scaled to the given size
 * and drawn in the given tint. Each is composed of stroked lines / ellipses,
 * so the whole silhouette is just a clean outline (no solid fill). The bodies
 * are built from one half-outline mirrored into a continuous loop. The drawers
 * stay pure (they only scale normalized offsets and stroke them in the
 * supplied tint).
 */
data class MarkerImage(
    val id: String,
    val label: String,
    /** Draw the (stroked) figure into [size] in [tint]; stroke width scales with [size]. */
    val draw: DrawScope.(size: Size, tint: Color) -> Unit,
)

/**
 * An empty list gives an empty path. Points are normalized, so 0.5 maps to half the width or
 * height.
 */
private fun pathOf(size: Size, points: List<Offset>, close: Boolean = true): Path = Path().apply {
    if (points.isNotEmpty()) {
        moveTo(points.first().x * size.width, points.first().y * size.height)
        points.drop(1).forEach { lineTo(it.x * size.width, it.y * size.height) }
        if (close) close()
    }
}

/** Open or closed stroked polyline. */
private fun DrawScope.stroke(path: Path, tint: Color, size: Size) {
    // Width is 1.2% of the shorter side, floored at 2 px. A 100 px marker gets 2 px (1.2 is
    // raised); a 300 px marker gets 3.6 px.
    val w = (size.minDimension * 0.012f).coerceAtLeast(2f)
    drawPath(
        path,
        tint,
        style = Stroke(width = w),
    )
}

/** Stroked ellipse outline (interior not filled). */
private fun DrawScope.strokeOval(rect: Rect, tint: Color, size: Size) {
    // Same width rule as stroke(), so ovals and paths match.
    val w = (size.minDimension * 0.012f).coerceAtLeast(2f)
    drawOval(
        tint,
        rect.topLeft,
        rect.size,
        style = Stroke(width = w),
    )
}

// ── Geometry helpers (normalized 0..1 offsets, scaled to the draw size) ───

/**
 * Smooth outline: a uniform cubic Bézier through the points (Catmull-Rom →
 * C¹-continuous at each vertex), so sharp joints read as soft curves instead
 * of pinched corners. Fewer than three points fall back to straight lines.
 */
private fun smoothPathOf(size: Size, points: List<Offset>, close: Boolean = true): Path {
    val p = points.map { Offset(it.x * size.width, it.y * size.height) }
    val path = Path()
    if (p.isEmpty()) return path
    // With one or two points there are no neighbours to form tangents, so straight segments are
    // drawn instead.
    if (p.size < 3) {
        path.moveTo(p.first().x, p.first().y)
        p.drop(1).forEach { path.lineTo(it.x, it.y) }
        if (close) path.close()
        return path
    }
    val n = p.size
    path.moveTo(p[0].x, p[0].y)
    // A closed loop draws n segments, the last from p[n-1] back to p[0], so the outline meets its
    // start smoothly. An open path draws n-1 segments and stops at the last point.
    for (i in 0 until (if (close) n else n - 1)) {
        // Closed paths wrap the neighbour index. Open paths clamp it, so the first and last
        // tangents use the end point itself.
        val p0 = if (close) p[(i - 1 + n) % n] else p[maxOf(i - 1, 0)]
        val p1 = p[i % n]
        val p2 = p[(i + 1) % n]
        val p3 = if (close) p[(i + 2) % n] else p[minOf(i + 2, n - 1)]
        // Catmull-Rom tangent (next - previous) / 2, turned into a Bézier handle by a further / 3.
        // For points at x = 0, 10, 20, c1x = 10 + (20 - 0) / 6 ≈ 13.3.
        val c1x = p1.x + (p2.x - p0.x) / 6f
        val c1y = p1.y + (p2.y - p0.y) / 6f
        val c2x = p2.x - (p3.x - p1.x) / 6f
        val c2y = p2.y - (p3.y - p1.y) / 6f
        path.cubicTo(c1x, c1y, c2x, c2y, p2.x, p2.y)
    }
    // The loop already ends on p[0]; close() only marks the contour as closed.
    if (close) path.close()
    return path
}

// ── drawing functions (all strokes) ───────────────────────────────────────

private fun DrawScope.drawHead(size: Size, tint: Color) {
    // Soft egg-shaped face (no flat top) with oval ears.
    val face = listOf(
        Offset(0.50f, 0.06f), Offset(0.63f, 0.09f), Offset(0.71f, 0.18f),
        Offset(0.74f, 0.33f), Offset(0.70f, 0.47f), Offset(0.62f, 0.61f),
        Offset(0.53f, 0.70f), Offset(0.50f, 0.72f), Offset(0.47f, 0.70f),
        Offset(0.38f, 0.61f), Offset(0.30f, 0.47f), Offset(0.26f, 0.33f),
        Offset(0.29f, 0.18f), Offset(0.37f, 0.09f),
    )
    stroke(smoothPathOf(size, face, true), tint, size)
    // Ears are 0.06 wide: the left covers x 0.21..0.27 and the right 0.73..0.79, mirror images
    // across 0.5 that straddle the face edge at 0.26 / 0.74.
    strokeOval(Rect(Offset(size.width * 0.21f, size.height * 0.34f), androidx.compose.ui.geometry.Size(size.width * 0.060f, size.height * 0.130f)), tint, size)
    strokeOval(Rect(Offset(size.width * 0.730f, size.height * 0.34f), androidx.compose.ui.geometry.Size(size.width * 0.060f, size.height * 0.130f)), tint, size)
    // nose
    stroke(pathOf(size, listOf(Offset(0.5f, 0.4f), Offset(0.535f, 0.51f), Offset(0.475f, 0.53f)), false), tint, size)
}

/** Body outlines, normalized and mirrored into a continuous loop:
 *  neck → shoulder → outer arm → hand → inner arm → armpit → waist → hip →
 *  outer leg → ankle → foot → inner leg → crotch, then the mirrored half back
 *  up to the neck. Mirroring keeps left/right symmetric. */
private val NEUTRAL_BODY = bodyLoop(
    shoulderX = 0.340f, armOuterX = 0.275f, handX = 0.250f, armInnerX = 0.345f,
    armpitX = 0.370f, waistX = 0.395f, hipX = 0.365f, legOuterX = 0.400f,
)
private val MALE_BODY = bodyLoop(
    shoulderX = 0.310f, armOuterX = 0.250f, handX = 0.225f, armInnerX = 0.335f,
    armpitX = 0.355f, waistX = 0.385f, hipX = 0.385f, legOuterX = 0.410f,
)
private val FEMALE_BODY = bodyLoop(
    shoulderX = 0.365f, armOuterX = 0.300f, handX = 0.275f, armInnerX = 0.370f,
    armpitX = 0.395f, waistX = 0.415f, hipX = 0.350f, legOuterX = 0.395f,
)

/** Build the outline loop for one body shape from its half-outline
 *  parameters (all normalized 0..1 x coordinates). */
private fun bodyLoop(
    shoulderX: Float, armOuterX: Float, handX: Float, armInnerX: Float,
    armpitX: Float, waistX: Float, hipX: Float, legOuterX: Float,
): List<Offset> {
    // One half, top (neck) → bottom (inner thigh):
    val r = listOf(
        Offset(0.450f, 0.155f),      // ① neck
        Offset(shoulderX, 0.205f),   // ② shoulder / deltoid
        Offset(armOuterX, 0.420f),   // ③ outer upper-arm
        Offset(handX, 0.615f),       // ⑤ hand tip
        Offset(armInnerX, 0.440f),   // ④ inner arm
        Offset(armpitX, 0.305f),     // ⑦ armpit
        Offset(waistX, 0.470f),      // ⑧ outer waist
        Offset(hipX, 0.575f),        // outer hip
        Offset(legOuterX, 0.780f),   // outer thigh
        Offset(legOuterX, 0.955f),   // ⑪ ankle
        Offset(legOuterX - 0.020f, 0.975f), // foot (just past the ankle point)
        Offset(0.460f, 0.950f),      // ⑩ inner ankle
        Offset(0.475f, 0.760f),      // inner thigh
    )
    // Shared by both halves, so it appears once at x = 0.5.
    val crotch = Offset(0.500f, 0.605f) // bottom centre (where the legs split)
    // Reversing before mirroring makes the left half start at the inner thigh beside the crotch
    // and end at the neck. The 27-point loop (13 + crotch + 13) then closes from (0.55, 0.155)
    // back to (0.45, 0.155) across the neck.
    val l = r.reversed().map { Offset(1f - it.x, it.y) }
    return r + crotch + l
}

/** Shared silhouette (head oval + outline loop) for the body drawers;
 *  all parameters normalized to the marker size, strokes scale with it. */
private fun DrawScope.drawBodyOutline(size: Size, tint: Color, loop: List<Offset>) {
    // Head spans y 0.015..0.165, slightly past the neck points at 0.155, so head and body outlines
    // touch.
    strokeOval(
        Rect(
            Offset(size.width * 0.420f, size.height * 0.015f),
            androidx.compose.ui.geometry.Size(size.width * 0.160f, size.height * 0.150f),
        ),
        tint, size,
    )
    stroke(smoothPathOf(size, loop, true), tint, size)
}

/** Centre spine line (back views). */
private fun DrawScope.drawSpine(size: Size, tint: Color) {
    // Runs from shoulder height (0.205) to just above the crotch point (0.605).
    stroke(pathOf(size, listOf(Offset(0.5f, 0.205f), Offset(0.5f, 0.600f)), false), tint, size)
}

private fun DrawScope.drawBodyFront(size: Size, tint: Color) {
    drawBodyOutline(size, tint, NEUTRAL_BODY)
}

private fun DrawScope.drawBodyBack(size: Size, tint: Color) {
    drawBodyOutline(size, tint, NEUTRAL_BODY)
    drawSpine(size, tint)
}

private fun DrawScope.drawBodyMaleFront(size: Size, tint: Color) {
    drawBodyOutline(size, tint, MALE_BODY)
}

private fun DrawScope.drawBodyMaleBack(size: Size, tint: Color) {
    drawBodyOutline(size, tint, MALE_BODY)
    drawSpine(size, tint)
}

private fun DrawScope.drawBodyFemaleFront(size: Size, tint: Color) {
    drawBodyOutline(size, tint, FEMALE_BODY)
}

private fun DrawScope.drawBodyFemaleBack(size: Size, tint: Color) {
    drawBodyOutline(size, tint, FEMALE_BODY)
    drawSpine(size, tint)
}

private fun DrawScope.drawArm(size: Size, tint: Color) {
    // Smooth closed outline: upper arm → elbow → forearm to the rounded
    // palm, back up the inner forearm/armpit.
    val loop = listOf(
        Offset(0.36f, 0.06f), Offset(0.58f, 0.07f),   // shoulder / outer upper arm
        Offset(0.64f, 0.30f), Offset(0.62f, 0.55f),   // outer elbow → forearm
        Offset(0.60f, 0.82f), Offset(0.64f, 0.92f),   // forearm → palm
        Offset(0.55f, 0.965f),                        // palm bottom
        Offset(0.44f, 0.940f),                        // palm inner
        Offset(0.41f, 0.82f), Offset(0.43f, 0.55f),   // inner forearm → elbow
        Offset(0.42f, 0.30f),                         // inner upper arm
    )
    stroke(smoothPathOf(size, loop, true), tint, size)
    // centre crease (only this draws inside)
    stroke(pathOf(size, listOf(Offset(0.43f, 0.52f), Offset(0.62f, 0.50f)), false), tint, size)
}

// ── Registry ─────────────────────────────────────────────────────────────

val MARKER_IMAGES: List<MarkerImage> = listOf(
    MarkerImage("head", "Head") { size, tint -> drawHead(size, tint) },
    MarkerImage("body_front", "Body (front)") { size, tint -> drawBodyFront(size, tint) },
    MarkerImage("body_back", "Body (back)") { size, tint -> drawBodyBack(size, tint) },
    MarkerImage("body_male_front", "Body ♂ (front)") { size, tint -> drawBodyMaleFront(size, tint) },
    MarkerImage("body_male_back", "Body ♂ (back)") { size, tint -> drawBodyMaleBack(size, tint) },
    MarkerImage("body_female_front", "Body ♀ (front)") { size, tint -> drawBodyFemaleFront(size, tint) },
    MarkerImage("body_female_back", "Body ♀ (back)") { size, tint -> drawBodyFemaleBack(size, tint) },
    MarkerImage("arm", "Arm") { size, tint -> drawArm(size, tint) },
)

/** The built-in marker images as `(id, label)` pairs. */
val MARKER_IMAGE_CHOICES: List<Pair<String, String>> =
    MARKER_IMAGES.map { it.id to it.label }

/** Lookup a built-in image by id; falls back to the first. */
fun markerImageById(id: String?): MarkerImage =
    MARKER_IMAGES.firstOrNull { it.id == id } ?: MARKER_IMAGES.first()

// ── User-custom marker images ─────────────────────────────────────────────
//
// A user-added marker image is stored under `filesDir/marker_bg/` and
// referenced as a `file:<name>` token. Built-in images keep their plain `id`
// string.

private const val MARKER_BG_DIR = "marker_bg"

/** Prefix of a user-custom image token, `file:<filename>`. */
const val CUSTOM_MARKER_PREFIX = "file:"

/** True for a user-custom `file:` token (vs a built-in id). */
fun isCustomMarkerImage(id: String?): Boolean =
    id != null && id.startsWith(CUSTOM_MARKER_PREFIX)

/**
 * Shared by save and lookup so tokens resolve against the same directory.
 */
private fun markerBgDir(context: Context) = File(context.filesDir, MARKER_BG_DIR)

/** Resolve a user-custom image to its backing file, or null. */
private fun customMarkerFile(context: Context, id: String?): File? =
    if (isCustomMarkerImage(id)) File(markerBgDir(context), id!!.removePrefix(CUSTOM_MARKER_PREFIX)) else null

/**
 * Copy a picked URI into `filesDir/marker_bg/<uuid>.png` and return the
 * `file:<name>` token to store as the marker image id. Null on failure.
 */
fun saveCustomMarkerImage(context: Context, uri: Uri): String? = runCatching {
    // The mkdirs() result is ignored; if the directory cannot be made, opening the output stream
    // throws and the call yields null.
    val dir = markerBgDir(context).apply { mkdirs() }
    // Each save uses a fresh random name, so repeated picks never overwrite one another. The bytes
    // are copied unchanged whatever the .png suffix says.
    val name = UUID.randomUUID().toString() + ".png"
    val out = File(dir, name)
    // A null stream returns null from the whole function, since runCatching is inline. Exceptions
    // from opening, creating the file or copying become null via getOrNull.
    context.contentResolver.openInputStream(uri)?.use { input ->
        FileOutputStream(out).use { input.copyTo(it) }
    } ?: return null
    CUSTOM_MARKER_PREFIX + name
}.getOrNull()

/**
 * Remember the decoded [ImageBitmap] for a user-custom marker image id (null
 * for built-ins / missing files). Keyed by id so the same image is decoded once.
 */
@Composable
fun rememberCustomMarkerBitmap(id: String?): ImageBitmap? {
    val context = LocalContext.current
    // Keyed only on id, so the file is read and decoded once per id, on the composition thread. A
    // file that changes on disk under the same id is not re-read.
    return remember(id) {
        // An unknown id, a built-in id or a deleted file all yield null, so callers draw the
        // built-in image instead.
        customMarkerFile(context, id)?.takeIf { it.exists() }?.let {
            // decodeFile returns null for bytes it cannot decode; the null is passed through
            // rather than treated as an error.
            runCatching { BitmapFactory.decodeFile(it.absolutePath)?.asImageBitmap() }.getOrNull()
        }
    }
}

/** Draws [bmp] scaled to fit this area, keeping its aspect ratio, centred. */
fun DrawScope.drawFittedBitmap(bmp: ImageBitmap) {
    val k = minOf(size.width / bmp.width, size.height / bmp.height)
    val w = (bmp.width * k).toInt()
    val h = (bmp.height * k).toInt()
    drawImage(bmp, dstOffset = IntOffset(((size.width - w) / 2).toInt(), ((size.height - h) / 2).toInt()), dstSize = IntSize(w, h))
}
