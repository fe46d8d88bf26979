/*
 * Writes the export text to a document Uri as UTF-8 bytes, and throws when the resolver gives no
 * stream so that callers see a failure.
 */
package com.example.restaurantpos.ui

import android.content.Context
import android.net.Uri

internal class ExportWriteAction(
    private val context: Context,
    private val uri: Uri,
    private val content: String,
) {
    suspend operator fun invoke() {
        context.contentResolver.openOutputStream(uri)?.use { out ->
            out.write(content.toByteArray(Charsets.UTF_8))
        } ?: error("Cannot open output stream")
    }
}
