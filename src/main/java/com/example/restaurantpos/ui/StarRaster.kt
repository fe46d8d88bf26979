package com.example.restaurantpos.ui

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel
import java.io.ByteArrayOutputStream
import java.nio.charset.Charset

/**
 * Star raster mode: a rendered ticket is parsed back into the text lines the
 * renderer drew, drawn as ONE bitmap (monospace font, QR drawn as module
 * rectangles) and sent to the printer as raster rows.
 */

/** Rasterizes [bytes] when the dialect asks for raster mode, else returns them unchanged. */
internal fun finishTicket(bytes: ByteArray, dialect: TicketDialect, widthMm: Int): ByteArray =
    if (dialect.raster) starRasterTicket(bytes, widthMm, dialect.charset) else bytes

/**
 * Convert a rendered ESC/POS ticket into a Star raster page.
 */
internal fun starRasterTicket(
    bytes: ByteArray,
    widthMm: Int,
    charset: Charset = Charsets.UTF_8,
): ByteArray {
    return buildStarRasterPage(ticketTextLines(bytes, charset), widthMm)
}

/**
 * Parse the renderer's ESC/POS subset into [RasterLine]s. Tracks ALIGN/BOLD/
 * WIDE/TALL both per line and as "modal" state so a line opened right after a
 * command (ESC a, ESC i, ESC E …) carries that formatting even before any
 * glyph arrives.
 */
internal fun ticketTextLines(bytes: ByteArray, charset: Charset = Charsets.UTF_8): List<RasterLine> {
    val decoded = String(bytes, charset)
    val out = ArrayList<RasterLine>()
    val sb = StringBuilder()
    var bold = false; var wide = false; var tall = false; var align = 0
    var curBold = false; var curWide = false; var curTall = false; var curAlign = 0

    fun resetCurToModal() { curBold = bold; curWide = wide; curTall = tall; curAlign = align }
    fun flushLine(): RasterLine {
        val text = sb.toString()
        val trimmed = text.trim()
        // Marker line: the rest of the line is a QR payload, drawn centered.
        if (trimmed.startsWith("<<QR>>") && trimmed.length > 6) {
            return RasterLine("", align = 1, qrPayload = trimmed.substring(6).trim())
        }
        return RasterLine(text, curBold, curWide, curTall, curAlign)
    }

    var i = 0
    while (i < decoded.length) {
        val ch = decoded[i]
        if (ch == '\u001b') {
            when (decoded.getOrNull(i + 1)) {
                '@' -> { bold = false; wide = false; tall = false; align = 0; if (sb.isEmpty()) resetCurToModal(); i += 2 }
                'E' -> { tall = true; curTall = tall; i += 2 }
                'F' -> { tall = false; if (sb.isEmpty()) curTall = tall; i += 2 }
                'a' -> {
                    val a = decoded.getOrNull(i + 2) ?: '\u0000'
                    if (a == '\u0000' || a == '\u0001') { align = a.code; curAlign = a.code }
                    i += 3
                }
                'd' -> { i += 3 }  // feed
                'i' -> {
                    bold = (decoded.getOrNull(i + 2) ?: '\u0000') != '\u0000'
                    wide = (decoded.getOrNull(i + 3) ?: '\u0000') != '\u0000'
                    if (bold) curBold = true; if (wide) curWide = true
                    if (sb.isEmpty()) { curBold = bold; curWide = wide }
                    i += 4
                }
                '\u001d' -> {
                    // ESC GS g is skipped with its parameters; ESC GS a n sets the alignment.
                    val next = decoded.getOrNull(i + 2)
                    when (next) {
                        'g' -> { i += 6 }
                        'a' -> { val a = (decoded.getOrNull(i + 3) ?: '\u0000').code; align = a; curAlign = a; i += 4 }
                        else -> { i += 4 }
                    }
                }
                else -> { i += 2 }
            }
        } else if (ch == '\n') {
            out.add(flushLine())
            sb.clear(); resetCurToModal()
            i += 1
        } else if (ch >= ' ') {
            sb.append(ch)
            i += 1
        } else {
            i += 1
        }
    }
    if (sb.isNotEmpty()) out.add(flushLine())
    return out
}

/** Render [lines] into one black-on-white bitmap (monospace font; QR drawn as module rectangles). */
internal fun renderStarRasterBitmap(lines: List<RasterLine>, widthMm: Int): Bitmap {
    val widthPx = if (widthMm >= 80) 576 else 384
    // Narrow (non-wide) base line height.
    val charsPerLine = if (widthMm >= 80) 36 else 32
    val baseH = (widthPx / charsPerLine) * 2

    // QR modules, module size and pixel height per QR line.
    val qr = LinkedHashMap<Int, Triple<Array<BooleanArray>, Int, Int>>()
    lines.forEachIndexed { idx, l ->
        l.qrPayload?.let { payload ->
            qrMatrix(payload)?.let { m ->
                val mod = (200 / m[0].size).coerceIn(4, 10)   // ~200px symbol
                qr[idx] = Triple(m, mod, m.size * mod)
            }
        }
    }
    var totalH = 0
    for (idx in lines.indices) {
        totalH += qr[idx]?.third ?: (baseH * (if (lines[idx].tall) 2 else 1))
    }
    val bmp = Bitmap.createBitmap(widthPx, totalH.coerceAtLeast(baseH), Bitmap.Config.ARGB_8888)
    val c = Canvas(bmp)
    c.drawColor(Color.WHITE)
    val p = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.BLACK }
    var y = 0
    lines.forEachIndexed { idx, line ->
        // Content QR → module rectangles at its own pixel size.
        val q = qr[idx]
        if (q != null) {
            val (m, mod, pxh) = q
            p.isAntiAlias = false
            val x0 = (widthPx - m[0].size * mod) / 2
            for (r in m.indices) for (cidx in m[r].indices) if (m[r][cidx])
                c.drawRect((x0 + cidx * mod).toFloat(), (y + r * mod).toFloat(),
                    (x0 + (cidx + 1) * mod).toFloat(), (y + (r + 1) * mod).toFloat(), p)
            p.isAntiAlias = true; y += pxh; return@forEachIndexed
        }
        val h = baseH * (if (line.tall) 2 else 1)
        if (line.text.isNotEmpty()) {
            p.typeface = if (line.bold) Typeface.create(Typeface.MONOSPACE, Typeface.BOLD)
            else Typeface.create(Typeface.MONOSPACE, Typeface.NORMAL)
            p.textSize = h * 0.8333333f
            // Wide-only text is stretched, tall-only text is squeezed back to normal width.
            p.textScaleX = when {
                line.wide && !line.tall -> 2.0f
                !line.wide && line.tall -> 0.5f
                else -> 1.0f
            }
            val tw = p.measureText(line.text)
            val fit = if (tw > widthPx) widthPx / tw else 1f
            val drawW = tw * fit
            val x0 = when (line.align) {
                1 -> ((widthPx - drawW) / 2f).coerceAtLeast(0f)
                2 -> (widthPx - drawW).coerceAtLeast(0f)
                else -> 0f
            }
            c.save(); c.translate(x0, 0f); c.scale(fit, 1f)
            c.drawText(line.text, 0f, y + h * 0.7083333f, p)
            c.restore()
        }
        y += h
    }
    return bmp
}

/** Full raster page. Each row with dark pixels is sent trimmed after its last
 *  dark byte; runs of blank rows are sent as one vertical skip. */
internal fun buildStarRasterPage(lines: List<RasterLine>, widthMm: Int): ByteArray {
    val widthPx = if (widthMm >= 80) 576 else 384
    val bmp = renderStarRasterBitmap(lines, widthMm)
    val out = ByteArrayOutputStream()
    out.write(byteArrayOf(0x1B, 0x40))                          // ESC @
    out.write(byteArrayOf(0x1B, 0x2A, 0x72, 0x52))              // ESC * r R: initialize raster mode
    out.write(byteArrayOf(0x1B, 0x2A, 0x72, 0x41))              // ESC * r A: enter raster mode
    out.write(byteArrayOf(0x1B, 0x2A, 0x72, 0x50, 0x30, 0))     // ESC * r P 0: continuous page
    out.write(byteArrayOf(0x1B, 0x2A, 0x72, 0x45, 0x31, 0x33, 0)) // ESC * r E 13: feed and cut at EOT
    val wb = widthPx / 8
    var y = 0
    val row = IntArray(widthPx)
    val packed = ByteArray(wb)
    var blankRows = 0
    fun flushBlank() {
        if (blankRows > 0) {
            out.write(byteArrayOf(0x1B, 0x2A, 0x72, 0x59))          // ESC * r Y n: skip n rows
            out.write(blankRows.toString().toByteArray(Charsets.US_ASCII))
            out.write(0)
            blankRows = 0
        }
    }
    while (y < bmp.height) {
        bmp.getPixels(row, 0, widthPx, 0, y, widthPx, 1)
        packed.fill(0)
        var lastByte = -1
        for (x in 0 until widthPx) {
            if (isDark(row[x])) {
                val bi = x / 8
                lastByte = bi
                packed[bi] = (packed[bi].toInt() or (0x80 shr (x % 8))).toByte()
            }
        }
        if (lastByte < 0) {
            blankRows++
        } else {
            flushBlank()
            out.write('b'.code)
            out.write((lastByte + 1).toByte().toInt())
            out.write(0)
            out.write(packed, 0, lastByte + 1)
        }
        y++
    }
    flushBlank()
    bmp.recycle()
    out.write(byteArrayOf(0x1B, 0x0C, 0))                       // ESC FF NUL: page end
    out.write(byteArrayOf(0x1B, 0x0C))                          // ESC FF EOT: end of document
    out.write(4)
    out.write(byteArrayOf(0x1B, 0x2A, 0x72, 0x42))              // ESC * r B: quit raster mode
    return out.toByteArray()
}

/** QR module matrix via ZXing; null if it can't encode. */
private fun qrMatrix(payload: String): Array<BooleanArray>? = runCatching {
    val hints = mapOf(EncodeHintType.MARGIN to 2, EncodeHintType.ERROR_CORRECTION to ErrorCorrectionLevel.M)
    val m = QRCodeWriter().encode(payload, BarcodeFormat.QR_CODE, 1, 1, hints)
    Array(m.height) { r -> BooleanArray(m.width) { cc -> m.get(cc, r) } }
}.getOrNull()

internal fun isDark(argb: Int): Boolean {
    val a = (argb ushr 24) and 0xFF
    if (a < 128) return false
    val lum = ((argb ushr 16) and 0xFF) + ((argb ushr 8) and 0xFF) + (argb and 0xFF)
    return lum < 384
}
