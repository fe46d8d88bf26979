/*
 * Publishes the menu to the ordering site: payload builds the menu document (the same v1 shape
 * that parseMenuImport reads, items grouped by category, photos as JPEG base64 through
 * PublishImages) plus the store settings, and publish POSTs it to /api/agent/menu with the
 * x-agent-key header. Failures come back as Result(false, message), never as exceptions.
 */
package com.example.restaurantpos.net

import com.example.restaurantpos.data.MenuItem
import com.example.restaurantpos.data.PosSettings
import java.net.HttpURLConnection
import java.net.URL
import java.util.Base64
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * Stateless. payload builds the document and publish sends it, so callers can build the payload
 * once and send it.
 */
object SitePublisher {
    data class Result(val ok: Boolean, val message: String)

    /** Only items marked publishOnline are sent; categories keep the local order. */
    fun payload(menu: List<MenuItem>, categories: List<String>, s: PosSettings, device: String): JSONObject {
        val items = menu.filter { it.publishOnline }
        /**
         * Listed categories come first, then categories found only on published items, in the
         * order they first appear. For example, categories [A, B] with items in B and C give [A,
         * B, C].
         */
        val names = categories + items.map { it.category }.filter { it !in categories }.distinct()
        return JSONObject()
            .put("v", 1)
            .put("device", device)
            .put("at", System.currentTimeMillis())
            .put("store", JSONObject()
                .put("name", s.companyName).put("address", s.companyAddress)
                .put("address2", s.companyAddress2).put("phone", s.companyPhone)
                .put("taxRate", s.taxRate).put("suggestedTips", JSONArray(s.suggestedTips)))
            .put("categories", JSONArray().apply {
                names.forEach { cat ->
                    val inCat = items.filter { it.category == cat }
                    // Categories with no published items are left out, so an empty category is
                    // never sent.
                    if (inCat.isEmpty()) return@forEach
                    put(JSONObject().put("name", cat).put("items", JSONArray().apply {
                        inCat.forEach { put(itemJson(it)) }
                    }))
                }
            })
    }

    /**
     * The image key is added only when encodeForPublish returns bytes. A null imagePath is passed
     * as an empty string.
     */
    private fun itemJson(it: MenuItem): JSONObject = JSONObject()
        .put("id", it.id).put("name", it.name).put("price", it.price).put("category", it.category)
        .put("desc", it.description).put("available", it.available)
        .apply {
            PublishImages.encodeForPublish(it.imagePath ?: "")
                ?.let { b -> put("image_jpeg_b64", Base64.getEncoder().encodeToString(b)) }
        }

    suspend fun publish(siteUrl: String, key: String, payload: JSONObject): Result = withContext(Dispatchers.IO) {
        // Without a site URL or key, a failure is returned and no request is made.
        if (siteUrl.isBlank() || key.isBlank()) return@withContext Result(false, "没配站点地址或发布口令")
        try {
            // Trailing slashes are trimmed so that the path joins with exactly one slash.
            val c = (URL(siteUrl.trim().trimEnd('/') + "/api/agent/menu").openConnection() as HttpURLConnection).apply {
                requestMethod = "POST"; doOutput = true
                connectTimeout = 15_000; readTimeout = 25_000
                setRequestProperty("x-agent-key", key.trim())
                setRequestProperty("Content-Type", "application/json; charset=utf-8")
            }
            try {
                c.outputStream.use { it.write(payload.toString().toByteArray(Charsets.UTF_8)) }
                val code = c.responseCode
                val txt = (if (code in 200..299) c.inputStream else c.errorStream)
                    ?.bufferedReader(Charsets.UTF_8)?.use { it.readText() } ?: ""
                // A body that is not JSON gives a null root and is handled as a failure, not
                // thrown.
                val root = runCatching { JSONObject(txt) }.getOrNull()
                // Success needs both a 2xx status and ok: true in the body. A 2xx without that
                // flag is a failure.
                if (code in 200..299 && root?.optBoolean("ok") == true) {
                    // The count comes from the payload that was sent, not from the server. For
                    // example, categories with 3 and 4 items give 7.
                    val n = payload.optJSONArray("categories")?.let { a -> (0 until a.length()).sumOf { a.getJSONObject(it).getJSONArray("items").length() } } ?: 0
                    Result(true, "已发布 $n 个菜品")
                } else Result(false, root?.optString("error")?.ifBlank { null } ?: "服务器返回 $code：${txt.take(120)}")
            } finally { c.disconnect() }
        } catch (e: Exception) {
            // Any exception, such as a bad URL, DNS failure or timeout, becomes a failure Result
            // with its message.
            Result(false, "连不上网站：${e.message ?: e.javaClass.simpleName}")
        }
    }
}
