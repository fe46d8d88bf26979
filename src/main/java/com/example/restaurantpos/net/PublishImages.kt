/*
 * Shrinks a local image file to a JPEG for publishing, at most MAX_PX on its longer side and
 * MAX_BYTES in size. It reads only the bounds first, decodes with a power-of-two sample, scales
 * exactly, then lowers quality until the size fits, and returns null on any failure.
 */
package com.example.restaurantpos.net

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.io.ByteArrayOutputStream
import java.io.File
import kotlin.math.max

object PublishImages {
    const val MAX_PX = 800
    const val QUALITY = 78
    const val MAX_BYTES = 350_000
    fun encodeForPublish(path: String): ByteArray? {
        if (path.isBlank()) return null
        return try {
            val file = File(path)
            if (!file.exists() || !file.isFile) return null
            val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            BitmapFactory.decodeFile(path, bounds)
            val bw = bounds.outWidth
            val bh = bounds.outHeight
            if (bw <= 0 || bh <= 0) return null
            val largest = max(bw, bh)
            var sample = 1
            // Doubles the sample while the result stays at least MAX_PX, so 3000px gives sample 2
            // (1500px) because 4 would give 750.
            while (largest / (sample * 2) >= MAX_PX) sample *= 2
            val opts = BitmapFactory.Options().apply { inSampleSize = sample }
            var bitmap = BitmapFactory.decodeFile(path, opts) ?: return null
            val maxDim = max(bitmap.width, bitmap.height)
            if (maxDim > MAX_PX) {
                // Aspect ratio is kept, so 1500x1000 becomes 800x533.
                val scale = MAX_PX.toFloat() / maxDim
                val nw = (bitmap.width * scale).toInt().coerceAtLeast(1)
                val nh = (bitmap.height * scale).toInt().coerceAtLeast(1)
                val scaled = Bitmap.createScaledBitmap(bitmap, nw, nh, true)
                // createScaledBitmap may return the same instance, which must not be recycled.
                if (scaled !== bitmap) bitmap.recycle()
                bitmap = scaled
            }
            var quality = QUALITY
            var bytes: ByteArray? = null
            // If no quality fits MAX_BYTES, bytes stays null.
            for (q in listOf(QUALITY, 70, 60, 50)) {
                quality = q
                val baos = ByteArrayOutputStream()
                if (bitmap.compress(Bitmap.CompressFormat.JPEG, quality, baos)) {
                    val enc = baos.toByteArray()
                    if (enc.size <= MAX_BYTES) {
                        bytes = enc
                        break
                    }
                }
            }
            bitmap.recycle()
            bytes
        } catch (_: Throwable) {
            null
        }
    }
}
