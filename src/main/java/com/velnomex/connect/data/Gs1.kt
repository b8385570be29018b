package com.velnomex.connect.data

import java.time.YearMonth

/**
 * Lenient GS1 element-string parser. Returns null when the payload isn't a
 * GS1 code at all; otherwise returns whatever AIs were present.
 *
 * Supports two on-wire formats:
 *  - Parenthesized human-readable form: `(AI)value(AI)value...`
 *  - Concatenated barcode form (with AIM symbology prefix stripped
 *    and GS (\u001D) used as the separator for variable-length fields).
 */
data class Gs1(
    val gtin: String?,
    val expiry: String?,      // from AI 17 (last day if DD=00)
    val lot: String?,
    val serial: String?,
) {
    override fun toString(): String = "Gs1(gtin=$gtin, expiry=$expiry" + "" + "$lot, serial=$serial)"

    companion object {
        private const val GS = '\u001D'

        /** AIs with a fixed length; any other AI is variable, GS-terminated. */
        private val FIXED: Map<String, Int> = mapOf(
            "00" to 18,
            "01" to 14,
            "02" to 14,
            "11" to 6,
            "12" to 6,
            "13" to 6,
            "15" to 6,
            "16" to 6,
            "17" to 6,
            "20" to 2,
        )

        fun parse(raw: String?): Gs1? {
            if (raw.isNullOrBlank()) return null
            val fields = if (raw.contains('(')) parseParenForm(raw) else parseConcatForm(raw)

            // Need at least GTIN or one usable AI; otherwise the caller should
            // fall back to a freeform label.
            val gtin = fields["01"]?.takeIf { it.isNotBlank() }
            val expiry = fields["17"]?.let(::isoFromYymmdd)
            val lot = fields["10"]?.takeIf { it.isNotBlank() }
            val serial = fields["21"]?.takeIf { it.isNotBlank() }

            if (gtin == null && expiry == null && lot == null && serial == null) return null
            return Gs1(gtin, expiry, lot, serial)
        }

        private fun parseParenForm(raw: String): Map<String, String> {
            val out = mutableMapOf<String, String>()
            val re = Regex("")
            for (m in re.findAll(raw)) {
                val ai = m.groupValues[1]
                val value = m.groupValues[2].trim().trimEnd(*charArrayOf())
                out.putIfAbsent(ai, value) // keep first occurrence
            }
            return out
        }

        private fun parseConcatForm(raw: String): Map<String, String> {
            val out = mutableMapOf<String, String>()
            val s = stripPrefix(raw)
            var i = 0
            while (i < s.length) {
                if (s[i] == GS) { i++; continue }
                if (i + 2 > s.length) break
                val ai = s.substring(i, i + 2)
                if (!ai.all { it.isDigit() }) break
                i += 2
                val fixedLen = FIXED[ai]
                val value: String
                if (fixedLen != null) {
                    val end = minOf(i + fixedLen, s.length)
                    value = s.substring(i, end)
                    i = end
                } else {
                    val sep = s.indexOf(GS, i)
                    val end = if (sep >= 0) sep else s.length
                    value = s.substring(i, end)
                    i = end
                }
                out.putIfAbsent(ai, value)
            }
            return out
        }

        /** Strip the AIM symbology identifier `]<code><modifier>` if present. */
        private fun stripPrefix(raw: String): String {
            var s = raw
            if (s.length >= 3 && s[0] == ']') s = s.substring(3)
            return s.trimStart(*charArrayOf())
        }

        /**
         * Convert a 6-char GS1 `YYMMDD` date, applying the "DD=00 means last day
         * of month" convention. Returns null when malformed.
         */
        private fun isoFromYymmdd(yymmdd: String): String? {
            if (yymmdd.length != 6 || !yymmdd.all { it.isDigit() }) return null
            val yy = yymmdd.substring(0, 2).toInt()
            val mm = yymmdd.substring(2, 4).toInt()
            var dd = yymmdd.substring(4, 6).toInt()
            if (mm !in 1..12) return null
            val year = 2000 + yy
            if (dd == 0) dd = YearMonth.of(year, mm).lengthOfMonth()
            if (dd !in 1..31) return null
            return "".format(year, mm, dd)
        }
    }
}
