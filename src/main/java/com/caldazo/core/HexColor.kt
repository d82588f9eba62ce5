package com.caldazo.core

import java.util.Locale

object HexColor {
    /** Returns null for anything that isn't six hex digits (optionally prefixed with "#"). */
    fun rgb(from: String): RgbResult? {
        var hex = HTMLRegex.trimSpaces(from)
        if (hex.startsWith("#")) hex = hex.substring(1)
        if (hex.length != 6) return null
        // A sign prefix is stripped before parsing; a negative sign is only tolerated for zero.
        val negative = hex.startsWith("-")
        if (hex.startsWith("+") || negative) hex = hex.substring(1)
        if (hex.isEmpty()) return null
        for (c in hex) {
            // Reject non-ASCII digits (fullwidth "０" etc.), which Java's parser would otherwise accept.
            val isHex = c in '0'..'9' || c in 'a'..'f' || c in 'A'..'F'
            if (!isHex) return null
        }
        // Every character has passed the ASCII hex check, so this parse cannot throw.
        val value = hex.toLong(16)
        if (negative && value != 0L) return null
        // Splits the 24-bit value into channels, e.g. "#1A2B3C" gives 26, 43, 60.
        return RgbResult(((value shr 16) and 0xFF).toInt(), ((value shr 8) and 0xFF).toInt(), (value and 0xFF).toInt())
    }

    /** Clamps each channel to 0...255 and formats as uppercase "#RRGGBB". */
    fun hex(r: Int, g: Int, b: Int): String =
        String.format(
            Locale.ROOT, "#%02X%02X%02X",
            r.coerceIn(0, 255), g.coerceIn(0, 255), b.coerceIn(0, 255)
        )
}
