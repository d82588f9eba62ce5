package com.caldazo.app.rest

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.Typeface
import android.os.Build
import android.text.Layout
import android.text.StaticLayout
import android.text.TextPaint

import com.caldazo.core.RestCardModel

import java.io.File
import java.io.FileOutputStream

/**
 * RestCardRenderer — RestCardModel → PNG.
 *
 * Renders at SCALE× the card dimensions in physical pixels so the exported PNG comes out at
 * 1080×1350px: scale=3 over a 360×450 logical canvas. All coordinates below stay in logical
 * units — the scale transform handles the physical upsampling.
 *
 * The hero text is drawn at HERO_SQUEEZE of its nominal size, and a hero string too wide for
 * the content column is shrunk further, but never below HERO_SQUEEZE of its current size.
 */
object RestCardRenderer {
    private const val SCALE = 3 // render scale → physical output px = scale × logical px
    private const val W = 360f
    private const val H = 450f
    private const val HERO_SQUEEZE = 0.6f
    private const val MIN_ROW = 28f          // minimum height reserved per detail row
    private const val TICK_CLEARANCE = 28f   // room above the bar for the caffeine label

    private val pageBackground = Color.rgb(242, 242, 247)
    private val ink = Color.rgb(26, 26, 26)
    private val metaGray = black(0.45f)
    private val subGray = black(0.55f)
    private val barBase = Color.rgb(232, 232, 234)
    private val graphite = Color.rgb(38, 38, 42)
    private val hairline = black(0.10f)
    private val amber = Color.rgb(168, 112, 13)
    private val footerGray = black(0.40f)

    private fun black(alpha: Float) = Color.argb((alpha * 255).toInt(), 0, 0, 0)

    fun render(model: RestCardModel): Bitmap {
        // 360 × 3 by 450 × 3 gives 1080 × 1350.
        val bmp = Bitmap.createBitmap(W.toInt() * SCALE, H.toInt() * SCALE, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bmp)
        canvas.scale(SCALE.toFloat(), SCALE.toFloat())
        draw(canvas, model)
        return bmp
    }

    fun savePng(model: RestCardModel, file: File) {
        file.parentFile?.mkdirs()
        val bmp = render(model)
        try {
            FileOutputStream(file).use { out -> bmp.compress(Bitmap.CompressFormat.PNG, 100, out) }
        } finally {
            // The finally block frees the pixels even if opening the stream or compressing throws;
            // the bitmap is not returned.
            bmp.recycle()
        }
    }

    private fun draw(c: Canvas, m: RestCardModel) {
        fun lineH(paint: Paint): Float = paint.fontMetrics.run { descent - ascent }

        val pad = 36f
        val inner = W - 2 * pad
        c.drawColor(pageBackground)
        val card = RectF(16f, 16f, W - 16f, H - 16f)
        c.drawRoundRect(card, 24f, 24f, fill(Color.WHITE))
        c.drawRoundRect(card, 24f, 24f, stroke(black(0.06f), 1f))

        val noOverlap = m.isNoOverlap

        // This gives 26 × 0.6 = 15.6 with no overlap, otherwise 34 × 0.6 = 20.4.
        val heroSize = (if (noOverlap) 26f else 34f) * HERO_SQUEEZE
        val meta = text(11f, metaGray, tracking = 0.80f)
        val hero = text(heroSize, ink, mono = true, weight = 600)
        val heroSubline = 10f
        val sub = TextPaint(text(if (noOverlap) heroSubline else 13f, if (noOverlap) amber else subGray, mono = true))
        val statLabel = text(11f, metaGray, tracking = 0.80f)
        val statValue = text(28f, ink, mono = true, weight = 500)
        val foot = text(12f, footerGray, mono = true, weight = 600, tracking = 2f)

        // Shrink-to-fit guard for hero strings wider than the content column.
        val heroWidth = hero.measureText(m.hero)
        // The factor never drops below HERO_SQUEEZE. With inner 288 and a hero 576 wide it is 0.6,
        // not 0.5, so the text ends up about 346 wide.
        if (heroWidth > inner) hero.textSize *= maxOf(HERO_SQUEEZE, inner / heroWidth)

        // The subline wraps at the column width, so its height grows with its line count and feeds
        // fixedBudget.
        val subline = StaticLayout.Builder.obtain(m.heroSubline, 0, m.heroSubline.length, sub, inner.toInt())
            .setAlignment(Layout.Alignment.ALIGN_NORMAL).build()

        // Vertical budget: everything but the gaps below is fixed; the gaps are scaled down
        // (to no less than 0.3×) so that every row still gets at least MIN_ROW.
        val rowCount = m.rows.size
        // These are the three gaps scaled by squeeze: meta to hero, subline to stat, and bar to
        // rows. That is 12 + 2 × 10 = 32 with no overlap, otherwise 22 + 2 × 18 = 58.
        val compressibleBudget = (if (noOverlap) 12f else 22f) + (if (noOverlap) 10f else 18f) * 2
        val footerBlock = lineH(foot) + 9f
        val fixedBudget = lineH(meta) + lineH(hero) + 4f + subline.height + lineH(statLabel) + 2f +
            lineH(statValue) + TICK_CLEARANCE + 68f + footerBlock + 8f
        // The rows need rowCount × MIN_ROW plus one pixel per hairline between rows; maxOf stops
        // an empty row list from giving a negative count. What remains of the 378 (450 − 2 × 36)
        // after this and fixedBudget is divided by the gap total.
        val squeeze = ((H - 2 * pad - (fixedBudget + rowCount * MIN_ROW + maxOf(0, rowCount - 1))) / compressibleBudget)
            .coerceIn(0.3f, 1f)

        var y = 36f
        text(c, m.metaLeft.uppercase(), pad, y, meta, Paint.Align.LEFT)
        y += text(c, m.metaRight.uppercase(), W - pad, y, meta, Paint.Align.RIGHT) + (if (noOverlap) 12f else 22f) * squeeze

        y += text(c, m.hero, pad, y, hero, Paint.Align.LEFT) + 4f
        c.save(); c.translate(pad, y); subline.draw(c); c.restore()
        y += subline.height + (if (noOverlap) 10f else 18f) * squeeze

        y += text(c, m.sleepStatLabel.uppercase(), pad, y, statLabel, Paint.Align.LEFT) + 2f
        y = y + text(c, m.sleepStatValue, pad, y, statValue, Paint.Align.LEFT) + TICK_CLEARANCE

        drawBar(c, m, pad, y, inner)
        // The 68 covers the 44-high bar plus the tick label row drawn below it.
        y += (if (noOverlap) 10f else 18f) * squeeze + 68f

        // Footer hairline + footer text sit at a fixed distance from the card bottom.
        val footerTop = H - pad - lineH(foot)
        val ruleTop = footerTop - 9f
        // The hairline is 1 unit tall, from 9 to 8 above the footer text top.
        c.drawRect(pad, ruleTop, W - pad, footerTop - 8f, fill(hairline))
        text(c, m.footer, pad, footerTop, foot, Paint.Align.LEFT)

        // Rows share the space between the bar block and the footer rule, at most 36 each.
        val rowsSpace = ruleTop - 8f - y
        // The zero-row case avoids a division by zero. One pixel per hairline is taken off first;
        // for example 100 space and 3 rows give (100 − 2) / 3 ≈ 32.7.
        val stride = if (rowCount == 0) 0f else minOf(36f, (rowsSpace - (rowCount - 1)) / rowCount)

        for ((index, row) in m.rows.withIndex()) {
            val mid = stride / 2f + y
            val lbl = text(15f, ink)
            val valPaint = text(17f, if (row.label == "SLEEP" && noOverlap) amber else ink,
                mono = true, weight = 600)
            // The ascent is negative, so this centres the glyph box on mid rather than putting the
            // baseline on it.
            val lblBaseline = mid - (lbl.fontMetrics.ascent + lbl.fontMetrics.descent) / 2f
            val valBaseline = mid - (valPaint.fontMetrics.ascent + valPaint.fontMetrics.descent) / 2f
            lbl.textAlign = Paint.Align.LEFT
            c.drawText(row.label, pad, lblBaseline, lbl)
            valPaint.textAlign = Paint.Align.RIGHT
            c.drawText(row.value, W - pad, valBaseline, valPaint)
            y += stride
            if (index < m.rows.lastIndex) { c.drawRect(pad, y, W - pad, y + 1f, fill(hairline)); y += 1f }
        }
    }

    private fun drawBar(c: Canvas, m: RestCardModel, x: Float, y: Float, width: Float) {
        val bar = m.bar
        val barHeight = 44f
        val barRect = RectF(x, y, x + width, y + barHeight)
        c.save()
        // The clip is the rounded bar outline, so inner bands touching the bar ends take its
        // corners. It is undone by the restore after the sleep band.
        c.clipPath(Path().apply { addRoundRect(barRect, 10f, 10f, Path.Direction.CW) })
        c.drawRoundRect(barRect, 10f, 10f, fill(barBase))

        fun band(fromFrac: Double, toFrac: Double): RectF = RectF(
            x + (fromFrac * width).toFloat(), y,
            x + (fromFrac * width).toFloat() + maxOf(0.0, (toFrac - fromFrac) * width).toFloat(), y + barHeight)

        c.drawRoundRect(band(bar.seekRange.start, bar.seekRange.endInclusive), 6f, 6f, fill(Color.WHITE))
        c.drawRoundRect(band(bar.seekRange.start, bar.seekRange.endInclusive), 6f, 6f, stroke(black(0.25f), 1f))

        val hatchRect = band(bar.avoidRange.start, bar.avoidRange.endInclusive)
        c.save(); c.clipRect(hatchRect)
        val hatch = stroke(black(0.35f), 1.5f)
        hatchSegments(hatchRect.width(), hatchRect.height()).forEach { fs ->
            c.drawLine(hatchRect.left + fs[0], hatchRect.top + fs[1], hatchRect.left + fs[2], hatchRect.top + fs[3], hatch)
        }
        c.restore()

        bar.sleepRange?.let { r ->
            c.drawRoundRect(band(r.start, r.endInclusive), 6f, 6f, fill(graphite))
        }
        c.restore()

        val caffeineOffset = (bar.caffeineFraction * width).toFloat()
        val caffeineX = x + caffeineOffset
        c.drawRect(caffeineX - 1f, y - 10f, caffeineX + 1f, y + barHeight, fill(ink))
        // With no LAST CAFFEINE row the label reads just "CAF ".
        val caffeineLabel = (m.rows.firstOrNull { it.label == "LAST CAFFEINE" }?.value) ?: ""
        val cafLabel = text(9f, ink, mono = true)
        // The label starts 16 before the marker and is clamped to between 0 and width − 60 so it
        // stays over the bar.
        val labelX = minOf(maxOf(caffeineOffset - 16f, 0f), width - 60f)
        text(c, "CAF $caffeineLabel", x + labelX, y - 24f, cafLabel, Paint.Align.LEFT)

        val tickFont = text(9f, metaGray, mono = true)
        bar.ticks.forEach { tick ->
            val tx = (tick.fraction * width).toFloat()
            val label = tick.label
            // Tick labels start 14 before the tick and are clamped to between 0 and width − 34.
            text(c, label, x + minOf(maxOf(tx - 14f, 0f), width - 34f), y + barHeight + 4f, tickFont, Paint.Align.LEFT)
        }
    }

    // ── Paint/text helpers; tracking is converted to em-based letterSpacing.
    private fun fill(color: Int) = Paint(Paint.ANTI_ALIAS_FLAG).apply { this.color = color; style = Paint.Style.FILL }
    private fun stroke(color: Int, width: Float) = Paint(Paint.ANTI_ALIAS_FLAG).apply { this.color = color; style = Paint.Style.STROKE; strokeWidth = width }

    private fun text(size: Float, color: Int, mono: Boolean = false, weight: Int = 400, tracking: Float = 0f) =
        Paint(Paint.ANTI_ALIAS_FLAG).apply {
            this.color = color
            this.textSize = size
            // Tracking is converted to em, so 0.80 at 11 gives about 0.073 and 2 at 12 gives about
            // 0.167.
            letterSpacing = tracking / size
            val family = if (mono) Typeface.MONOSPACE else Typeface.SANS_SERIF
            // Below API 28 there is no weight overload, so weights of 600 or more map to bold and
            // all others to normal.
            typeface = if (Build.VERSION.SDK_INT >= 28) Typeface.create(family, weight, false)
                       else Typeface.create(family, if (weight >= 600) Typeface.BOLD else Typeface.NORMAL)
        }

    /** Draw [s] with [paint] aligned at [xRef] (left/right anchor per [align]), baseline at
     *  [yTop] - ascent; returns the line height. */
    private fun text(c: Canvas, s: String, xRef: Float, yTop: Float, paint: Paint, align: Paint.Align): Float {
        paint.textAlign = align
        val fontMetrics = paint.fontMetrics
        // drawText takes a baseline and the ascent is negative, so the glyph top lands at yTop.
        c.drawText(s, xRef, yTop - fontMetrics.ascent, paint)
        return fontMetrics.descent - fontMetrics.ascent
    }
}

/** Diagonal hatch lines for a band of size [w]×[h], as band-local endpoint pairs
 *  (x1, y1, x2, y2): each line runs from the top edge at a multiple of [spacing] down-left to
 *  the bottom edge, covering the whole band. Draw them under clipRect(band bounds).
 *  No Android types. */
fun hatchSegments(w: Float, h: Float, spacing: Float = 5f): List<FloatArray> =
    (0 until ((w + h) / spacing).toInt() + 1).map { i ->
        val o = i * spacing
        // There are (w + h) / spacing + 1 lines so that offsets reach past w by h. For 50 × 44 at
        // spacing 5 that is 19 lines, with the last starting at 90.
        floatArrayOf(o, 0f, o - h, h)
    }
