/*
 * Lists the export formats, each with its file extension, MIME type and display label.
 */
package com.example.restaurantpos.data

enum class OrderHistoryExportFormat(val extension: String, val mimeType: String, val label: String) {
    CSV(extension = "csv", mimeType = "text/csv", label = "CSV"),
    JSON(extension = "json", mimeType = "application/json", label = "JSON")
}
