/*
 * Turns order history entries into a CSV or pretty-printed JSON text and writes that text into an
 * `exports` folder under the app cache. It then exposes the file through a FileProvider URI and
 * wraps that URI in a share chooser intent. A caller typically builds the text, picks a name with
 * suggestedFileName, passes both to writeCacheExportFile, and hands the returned URI to
 * buildShareIntent. Both formats share orderStatus for the status label. The CSV format writes
 * non-finite money as UNAVAILABLE, while JSON replaces it with 0.0.
 */
package com.example.restaurantpos.data

import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.core.content.FileProvider
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

object OrderHistoryExporter {
    /**
     * encodeDefaults makes properties that still hold their default values appear in the output,
     * so empty filter strings are written instead of being dropped.
     */
    private val prettyJson = Json {
        prettyPrint = true
        encodeDefaults = true
    }

    fun suggestedFileName(
        format: OrderHistoryExportFormat,
        nowMillis: Long = System.currentTimeMillis(),
    ): String {
        // No time zone is set, so the stamp uses the device default zone. The pattern gives digits
        // joined by one hyphen with no colons, for example order-history-<date>-<time>.csv.
        val stamp = SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US).format(Date(nowMillis))
        return "order-history-$stamp.${format.extension}"
    }

    fun orderStatus(order: Order): String =
        when {
            // The order of the checks sets precedence: an order that is both paid and refunded
            // reports REFUNDED, and a voided order that was also refunded still reports REFUNDED.
            order.refunded -> "REFUNDED"
            order.voided -> "VOIDED"
            order.paid -> "PAID"
            else -> "OPEN"
        }

    fun buildCsv(entries: List<OrderHistoryExportEntry>): String {
        val output = StringBuilder()
        output.appendLine(
            listOf(
                "order_id",
                "status",
                "created_at",
                "order_type",
                "table",
                "split_group",
                "guests",
                "customer_name",
                "customer_phone",
                "customer_address",
                "staff",
                "cashier",
                "payment_method",
                "discount",
                "coupon_code",
                "tax_pct",
                "gratuity_pct",
                "tip_pct",
                "total",
                "change",
                "refunded",
                "refunded_by",
                "voided",
                "voided_by",
                "void_reason",
                "payments",
                "items"
            ).joinToString(",")
        )

        // The formatter is created inside each call, not shared. It renders created_at in the
        // device default time zone, unlike the UTC field in the JSON.
        val dateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
        entries.forEach { entry ->
            val order = entry.order
            // Each payment row becomes text like "Card 20.00 (+3.00 tip)", and rows are joined
            // with "; ". A blank method is shown as "Payment". Only when there are no payment rows
            // does the cell fall back to the order's single paymentMethod.
            val paymentSummary = if (entry.payments.isNotEmpty()) {
                entry.payments.joinToString("; ") { p ->
                    val method = p.method.ifBlank { "Payment" }
                    val base = "$method ${formatCsvMoney(p.amount)}"
                    if (p.tip > 0.0) {
                        "$base (+${formatCsvMoney(p.tip)} tip)"
                    } else {
                        base
                    }
                }
            } else {
                order.paymentMethod
            }
            // Each item reads like "2x Burger (9.50) [-10.00%] [no onion]". A comped item shows
            // [COMP] and its discount is not shown, and the modifier bracket is left out when the
            // cleaned text is blank.
            val itemSummary = entry.items.joinToString("; ") { item ->
                val modifiers = KitchenModifiers.cleanForDisplay(item.modifiers)
                buildString {
                    append("${item.qty}x ${item.itemName} (${formatCsvMoney(item.price)})")
                    if (item.comped) {
                        append(" [COMP]")
                    } else if (item.discountPct > 0) {
                        // The discount percent goes through formatCsvMoney, so it also becomes
                        // UNAVAILABLE when the money migration flag is set or the value is not
                        // finite.
                        append(" [-${formatCsvMoney(item.discountPct)}%]")
                    }
                    if (modifiers.isNotBlank()) {
                        append(" [${modifiers}]")
                    }
                }
            }
            // Text columns are quoted; numeric and yes/no columns are written bare.
            output.appendLine(
                listOf(
                    csvCell(order.id),
                    csvCell(orderStatus(order)),
                    csvCell(dateFormat.format(Date(order.createdAt))),
                    csvCell(order.orderType),
                    csvCell(order.table),
                    csvCell(order.splitGroup),
                    order.guests.toString(),
                    csvCell(order.customerName),
                    csvCell(order.customerPhone),
                    csvCell(order.customerAddress),
                    csvCell(order.savedBy),
                    csvCell(order.paidBy),
                    csvCell(order.paymentMethod),
                    formatCsvMoney(order.discount),
                    csvCell(order.couponCode),
                    formatCsvNumber(order.taxPct),
                    formatCsvNumber(order.gratuityPct),
                    formatCsvNumber(order.tipPct),
                    formatCsvMoney(order.total),
                    formatCsvMoney(order.change),
                    if (order.refunded) "yes" else "no",
                    csvCell(order.refundedBy),
                    if (order.voided) "yes" else "no",
                    csvCell(order.voidedBy),
                    csvCell(order.voidReason),
                    csvCell(paymentSummary),
                    csvCell(itemSummary)
                ).joinToString(",")
            )
        }
        // appendLine ends each row with a single newline, so the result is the header line
        // followed by one line per entry, in input order.
        return output.toString()
    }

    fun buildJson(
        entries: List<OrderHistoryExportEntry>,
        rangeFilter: String = "",
        statusFilter: String = "",
        searchQuery: String = "",
        nowMillis: Long = System.currentTimeMillis(),
    ): String {
        // The local format follows the device default time zone. The UTC format's literal T and Z
        // only label the text, and the actual UTC conversion comes from the timeZone set on it.
        val localFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
        val utcFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US).apply {
            timeZone = TimeZone.getTimeZone("UTC")
        }
        // The three filter strings are only recorded in the payload and are never applied here.
        // count is always entries.size.
        val payload = OrderHistoryJsonPayload(
            exportedAt = utcFormat.format(Date(nowMillis)),
            count = entries.size,
            rangeFilter = rangeFilter,
            statusFilter = statusFilter,
            searchQuery = searchQuery,
            orders = entries.map { entry ->
                val order = entry.order
                // Every Double goes through safeNumber, because the default Json configuration
                // rejects NaN and infinity during encoding, which would otherwise fail the whole
                // export.
                OrderHistoryJsonOrder(
                    id = order.id,
                    status = orderStatus(order),
                    createdAt = order.createdAt,
                    createdAtFormatted = localFormat.format(Date(order.createdAt)),
                    createdAtIso = utcFormat.format(Date(order.createdAt)),
                    orderType = order.orderType,
                    table = order.table,
                    splitGroup = order.splitGroup,
                    guests = order.guests,
                    customerName = order.customerName,
                    customerPhone = order.customerPhone,
                    customerAddress = order.customerAddress,
                    savedBy = order.savedBy,
                    paidBy = order.paidBy,
                    paymentMethod = order.paymentMethod,
                    discount = safeNumber(order.discount),
                    couponCode = order.couponCode,
                    taxPct = safeNumber(order.taxPct),
                    gratuityPct = safeNumber(order.gratuityPct),
                    tipPct = safeNumber(order.tipPct),
                    total = safeNumber(order.total),
                    change = safeNumber(order.change),
                    paid = order.paid,
                    refunded = order.refunded,
                    refundedBy = order.refundedBy,
                    voided = order.voided,
                    voidedBy = order.voidedBy,
                    voidReason = order.voidReason,
                    items = entry.items.map { item ->
                        OrderHistoryJsonItem(
                            itemName = item.itemName,
                            qty = item.qty,
                            unitPrice = safeNumber(item.price),
                            discountPct = safeNumber(item.discountPct),
                            comped = item.comped,
                            compReason = item.compReason,
                            modifiers = KitchenModifiers.cleanForDisplay(item.modifiers),
                            seatNumber = item.seatNumber,
                            course = item.course
                        )
                    },
                    payments = entry.payments.map { payment ->
                        OrderHistoryJsonPayment(
                            method = payment.method,
                            amount = safeNumber(payment.amount),
                            tip = safeNumber(payment.tip),
                            cashReceived = safeNumber(payment.cashReceived),
                            createdAt = payment.createdAt,
                            paidBy = payment.paidBy,
                        )
                    },
                )
            },
        )
        // Property names follow the payload classes, with pretty-print indentation from
        // prettyJson.
        return prettyJson.encodeToString(payload)
    }

    fun writeCacheExportFile(
        context: Context,
        fileName: String,
        content: String,
        nowMillis: Long = System.currentTimeMillis(),
    ): Uri {
        // The result of mkdirs is ignored. If the folder already exists it returns false, and the
        // code carries on.
        val directory = File(context.cacheDir, "exports").apply { mkdirs() }
        // Exports older than a day are removed before writing a new one.
        val maxAgeMillis = 24L * 60L * 60L * 1000L
        // listFiles returns null when the folder cannot be listed, and then cleanup is skipped.
        // With nowMillis as the reference, a file last modified 25 hours ago is deleted, and one
        // modified 23 hours ago is kept.
        directory.listFiles()?.forEach { existing ->
            if (nowMillis - existing.lastModified() > maxAgeMillis) {
                existing.delete()
            }
        }
        // A file with the same name in the folder is overwritten.
        val file = File(directory, fileName)
        file.writeText(content, Charsets.UTF_8)
        // The authority must match a FileProvider declared for this package. getUriForFile throws
        // IllegalArgumentException if the exports folder is not among that provider's configured
        // paths.
        return FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file)
    }

    fun buildShareIntent(
        uri: Uri,
        fileName: String,
        mimeType: String,
        chooserTitle: String,
    ): Intent =
        Intent(Intent.ACTION_SEND).apply {
            // The type becomes the chooser target's MIME type, so the text's format decides which
            // apps are offered.
            type = mimeType
            putExtra(Intent.EXTRA_STREAM, uri)
            putExtra(Intent.EXTRA_SUBJECT, fileName)
            // The URI is set as clipData so the read grant travels with the intent through the
            // chooser to the chosen app, not only through the extra.
            clipData = ClipData.newRawUri(fileName, uri)
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }.let { Intent.createChooser(it, chooserTitle) }.apply {
            // The read flag is set on both the inner intent and the chooser, so the chooser itself
            // may open the URI, for example to show a preview.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }

    private fun csvCell(text: String): String {
        // Text starting with a formula character is prefixed so spreadsheets show it as text.
        val cell = if (text.isNotEmpty() && text[0] in "=+-@\t\r") "'$text" else text
        // Embedded quotes are doubled and the cell is wrapped in quotes, so He said "hi" becomes
        // "He said ""hi""". This keeps commas and newlines inside one cell.
        return "\"${cell.replace("\"", "\"\"")}\""
    }

    /**
     * Used only for JSON, where non-finite values are written as 0.0 so they can be encoded.
     */
    private fun safeNumber(value: Double): Double =
        if (value.isNaN() || value.isInfinite()) 0.0 else value

    /**
     * PosDatabase.moneyMigrationFailed is read on every call, so every money cell in the rows
     * switches to UNAVAILABLE while that flag is set. Locale.US keeps the decimal point, for
     * example 12.5 becomes "12.50".
     */
    private fun formatCsvMoney(value: Double): String =
        if (value.isNaN() || value.isInfinite() || PosDatabase.moneyMigrationFailed) {
            "UNAVAILABLE"
        } else {
            "%.2f".format(Locale.US, value)
        }

    /**
     * This ignores the migration flag and writes non-finite percentages as "0". Finite values are
     * rounded to two decimals, for example 8.875 becomes "8.88".
     */
    private fun formatCsvNumber(value: Double): String =
        if (value.isNaN() || value.isInfinite()) "0" else "%.2f".format(Locale.US, value)
}
