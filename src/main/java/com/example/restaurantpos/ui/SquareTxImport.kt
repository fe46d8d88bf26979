/*
 * Lists the .ndjson files of a chosen folder (a document tree, or a plain file folder) and imports
 * them: one order object of the Square Orders API per line (id, created_at, total_money,
 * line_items, tenders; money in cents). Orders already in the database are skipped by id.
 */
package com.example.restaurantpos.ui

import android.content.Context
import android.net.Uri
import android.provider.DocumentsContract
import com.example.restaurantpos.data.Order
import com.example.restaurantpos.data.OrderItem
import com.example.restaurantpos.data.Payment
import com.example.restaurantpos.data.PosRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.io.File
import java.time.OffsetDateTime
import kotlin.jvm.internal.Ref

/**
 * Handles the two folder kinds on separate paths. Both return only names ending in .ndjson, sorted
 * by name so files import in a stable order.
 */
internal fun listSquareTxFiles(context: Context, folderUri: Uri): List<SquareTxFile> {
    if (folderUri.scheme == "file") {
        // listFiles gives null when the path is not a readable directory, and orEmpty turns that
        // into an empty result.
        return File(folderUri.path!!).listFiles { f -> f.name.endsWith(".ndjson") }.orEmpty()
            .sortedBy { it.name }.map { SquareTxFile(Uri.fromFile(it), it.name) }
    }
    // For a document tree, children are listed through the content provider. A null cursor leaves
    // the list empty.
    val children = DocumentsContract.buildChildDocumentsUriUsingTree(folderUri, DocumentsContract.getTreeDocumentId(folderUri))
    val out = mutableListOf<SquareTxFile>()
    context.contentResolver.query(
        children,
        arrayOf(DocumentsContract.Document.COLUMN_DOCUMENT_ID, DocumentsContract.Document.COLUMN_DISPLAY_NAME),
        null, null, null,
    )?.use { c ->
        while (c.moveToNext()) {
            // Column indexes follow the projection: 0 is the document id and 1 is the display
            // name. Rows without a name are skipped.
            val name = c.getString(1) ?: continue
            if (name.endsWith(".ndjson")) out += SquareTxFile(DocumentsContract.buildDocumentUriUsingTree(folderUri, c.getString(0)), name)
        }
    }
    return out.sortedBy { it.name }
}

internal fun txFolderFiles(context: Context, uri: Uri): List<SquareTxFile> = listSquareTxFiles(context, uri)

/**
 * Reads a money object in cents: {"amount": 1250} gives 12.5. A missing object or amount gives 0.
 */
private fun JSONObject.cents(key: String): Double = (optJSONObject(key)?.optLong("amount") ?: 0L) / 100.0

private fun squareOrder(j: JSONObject): PosRepository.ImportedOrder {
    val id = j.getString("id")
    // An absent or unparseable timestamp falls back to the import time instead of failing the
    // line.
    val createdAt = runCatching { OffsetDateTime.parse(j.optString("created_at")).toInstant().toEpochMilli() }
        .getOrDefault(System.currentTimeMillis())
    val lines = j.optJSONArray("line_items")
    val items = (0 until (lines?.length() ?: 0)).map { i ->
        val l = lines!!.getJSONObject(i)
        // Quantity arrives as a string: "2" gives 2, "1.5" truncates to 1, and anything
        // unparseable gives 1.
        OrderItem(id, l.optString("name"), l.cents("base_price_money"), l.optString("quantity", "1").toDoubleOrNull()?.toInt() ?: 1)
    }
    val tenders = j.optJSONArray("tenders")
    val payments = (0 until (tenders?.length() ?: 0)).map { i ->
        val t = tenders!!.getJSONObject(i)
        // Any tender type other than CASH is recorded as Credit Card.
        val method = if (t.optString("type") == "CASH") "Cash" else "Credit Card"
        Payment(id, method, t.cents("amount_money"), t.cents("tip_money"), createdAt = createdAt)
    }
    val order = Order(
        id, "", j.cents("total_money"), createdAt,
        paymentMethod = payments.firstOrNull()?.method ?: "",
    )
    return PosRepository.ImportedOrder(order, items, payments)
}

/** Returns (imported, parsed, errors); [onProgress] runs on the main thread after each file. */
internal suspend fun importSquareTxFiles(
    context: Context,
    repo: PosRepository,
    files: List<SquareTxFile>,
    onProgress: (inserted: Int, parsed: Int, duplicates: Int, errors: Int, fileName: String) -> Unit,
): Triple<Int, Int, Int> {
    // These are running totals across all files, kept in mutable holders so the IO lambdas can
    // update them.
    val inserted = Ref.IntRef()
    val parsed = Ref.IntRef()
    val errors = Ref.IntRef()
    for (file in files) {
        val batch = withContext(Dispatchers.IO) {
            // Each file is read whole on the IO dispatcher and blank lines are ignored. A line
            // that fails to parse, such as one with no id, adds to errors and is dropped, and the
            // rest of the file continues.
            context.contentResolver.openInputStream(file.uri)!!.bufferedReader().useLines { seq ->
                seq.filter { it.isNotBlank() }.mapNotNull { line ->
                    runCatching { squareOrder(JSONObject(line)) }.onFailure { errors.element++ }.getOrNull()
                }.toList()
            }
        }
        parsed.element += batch.size
        // The insert count comes from importOrdersBatch, called with one batch per file.
        inserted.element += withContext(Dispatchers.IO) { repo.importOrdersBatch(batch) }
        @Suppress("UNCHECKED_CAST")
        withContext(Dispatchers.Main, ImportProgressReportOne(onProgress, inserted, parsed, errors, file, null) as suspend CoroutineScope.() -> Unit)
    }
    return Triple(inserted.element, parsed.element, errors.element)
}
