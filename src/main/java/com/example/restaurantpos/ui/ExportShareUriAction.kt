/*
 * Writes the export text to a cache file through the exporter and returns the Uri that the share
 * step attaches to its intent.
 */
package com.example.restaurantpos.ui

import android.content.Context
import android.net.Uri
import com.example.restaurantpos.data.OrderHistoryExporter

internal class ExportShareUriAction(
    private val context: Context,
    private val fileName: String,
    private val content: String,
) {
    suspend operator fun invoke(): Uri =
        OrderHistoryExporter.writeCacheExportFile(context, fileName, content)
}
