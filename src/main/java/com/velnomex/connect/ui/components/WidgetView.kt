package com.velnomex.connect.ui.components

import android.graphics.Paint
import androidx.compose.foundation.Canvas
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asComposePath
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.drawIntoCanvas
import androidx.compose.ui.graphics.drawscope.scale
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.graphics.toArgb
import androidx.core.graphics.PathParser

/**
 * Shows a rendered widget/chart SVG string. A plain renderer: it draws the `rect`, `line`,
 * `circle`, `polyline`, `polygon`, `path` and `text` elements with their fill, stroke and
 * stroke-width, scaled from the `viewBox` (or `width`/`height`) into the available size.
 */
@Composable
fun WidgetView(svg: String, modifier: Modifier = Modifier) {
    val (box, elements) = remember(svg) { parseSvg(svg) }
    Canvas(modifier) {
        val s = minOf(size.width / box.width, size.height / box.height)
        scale(s, s, pivot = Offset.Zero) { elements.forEach { it() } }
    }
}

private val ELEMENT = Regex("""<(svg|rect|line|circle|polyline|polygon|path|text)\b([^>]*?)/?>(?:([^<]*)</text>)?""")
private val ATTR = Regex("""([\w:-]+)\s*=\s*"([^"]*)"""")

private fun parseSvg(svg: String): Pair<Size, List<DrawScope.() -> Unit>> {
    var box = Size(100f, 100f)
    val out = mutableListOf<DrawScope.() -> Unit>()
    for (m in ELEMENT.findAll(svg)) {
        val a = ATTR.findAll(m.groupValues[2]).associate { it.groupValues[1] to it.groupValues[2] }
        fun f(k: String) = a[k]?.removeSuffix("px")?.toFloatOrNull() ?: 0f
        val fill = svgColor(a["fill"] ?: "black")
        val stroke = svgColor(a["stroke"] ?: "none")
        val sw = Stroke(width = a["stroke-width"]?.toFloatOrNull() ?: 1f)
        when (m.groupValues[1]) {
            "svg" -> {
                val vb = a["viewBox"]?.trim()?.split(Regex("[\\s,]+"))?.mapNotNull { it.toFloatOrNull() }
                box = if (vb != null && vb.size == 4) Size(vb[2], vb[3]) else Size(f("width").takeIf { it > 0 } ?: 100f, f("height").takeIf { it > 0 } ?: 100f)
            }
            "rect" -> out += {
                fill?.let { drawRect(it, Offset(f("x"), f("y")), Size(f("width"), f("height"))) }
                stroke?.let { drawRect(it, Offset(f("x"), f("y")), Size(f("width"), f("height")), style = sw) }
            }
            "line" -> stroke?.let { c -> out += { drawLine(c, Offset(f("x1"), f("y1")), Offset(f("x2"), f("y2")), sw.width) } }
            "circle" -> out += {
                fill?.let { drawCircle(it, f("r"), Offset(f("cx"), f("cy"))) }
                stroke?.let { drawCircle(it, f("r"), Offset(f("cx"), f("cy")), style = sw) }
            }
            "polyline", "polygon", "path" -> {
                val d = a["d"] ?: ("M" + a["points"].orEmpty() + if (m.groupValues[1] == "polygon") "Z" else "")
                val path = runCatching { PathParser.createPathFromPathData(d).asComposePath() }.getOrNull() ?: continue
                val pathFill = if (m.groupValues[1] == "polyline" && a["fill"] == null) null else fill
                out += {
                    pathFill?.let { drawPath(path, it) }
                    stroke?.let { drawPath(path, it, style = sw) }
                }
            }
            "text" -> {
                val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                    color = (fill ?: Color.Black).toArgb()
                    textSize = a["font-size"]?.removeSuffix("px")?.toFloatOrNull() ?: 12f
                    textAlign = when (a["text-anchor"]) { "middle" -> Paint.Align.CENTER; "end" -> Paint.Align.RIGHT; else -> Paint.Align.LEFT }
                }
                val text = m.groupValues[3].trim()
                out += { drawIntoCanvas { it.nativeCanvas.drawText(text, f("x"), f("y"), paint) } }
            }
        }
    }
    return box to out
}

/** `none` → null; `#rgb`, `#rrggbb` and the colour names Android knows; anything else → null. */
private fun svgColor(v: String): Color? {
    val s = v.trim().let { if (it.length == 4 && it.startsWith("#")) "#" + it.drop(1).map { c -> "$c$c" }.joinToString("") else it }
    return if (s == "none") null else runCatching { Color(android.graphics.Color.parseColor(s)) }.getOrNull()
}
